/*
 * Reads and writes files below a base folder, which comes from the file section of the
 * configuration or defaults to src/main/webapp. Callers pass a path as separate segments.
 * translatePath joins them onto the root, isWithinRoot rejects any result whose canonical form
 * leaves the root, and open looks the path up on the context classpath before falling back to the
 * filesystem. write copies a stream into the opened file, creating missing parent folders and the
 * file first. read returns a handle whose text contents are loaded only when the suffix is in the
 * configured list of text types. Failures are logged and returned as false or null, not thrown.
 */
package renretia.editor.service.io.file;

import com.google.inject.Inject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.Collection;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.editor.content.file.FileHandle;
import renretia.editor.service.io.ContentService;
import renretia.fig.Fig;

/**
 * A generic service to read/write files on disk
 *
 */
public class FileService extends ContentService<FileHandle> {

    /**
     * A relative folder, used as root only when the superclass's config is null.
     */
    private static final String DEFAULT_BASE_PATH = "src" + File.separatorChar + "main" + File.separatorChar + "webapp" + File.separatorChar;
    private static final Logger logger = LoggerFactory.getLogger(FileService.class);

    /**
     * Comma separated with no spaces, because entries are split on commas and not trimmed; read
     * compares each entry with a handle's suffix.
     */
    private static final String DEFAULT_TEXT_FILE_TYPES = "html,txt,js,css,less";

    private Collection<String> supportedFileTypes;

    @Inject
    public FileService(Fig fig) {
        super(fig.get("services", "content", "file"));
        // When config is present its base value becomes the root, and the default folder is not
        // used.
        this.root = (config != null) ? config.value("base").as_string() : DEFAULT_BASE_PATH;
        String fileTypes = (config != null && config.has("file-types")) ? config.value("file-types").as_string() : DEFAULT_TEXT_FILE_TYPES;
        // A file-types value of "md,txt" gives ["md","txt"]; with "md, txt" the second entry would
        // be " txt" and never match.
        this.supportedFileTypes = Arrays.asList(fileTypes.split(","));
    }

    @Override
    public boolean write(InputStream data, String... path) {
        // Delegates with batch mode turned off.
        return write(data, false, path);
    }

    @Override
    public boolean write(InputStream data, boolean batchMode, String... path) {
        // With no segments the path would resolve to the root folder itself, so this case is
        // refused up front.
        if (path == null || path.length == 0) {
            logger.error("Empty path when writing file resource");
            return false;
        }

        try {
            // open may resolve to a classpath resource instead of the filesystem path, and returns
            // null when the path leaves the root.
            File file = open(path);

            if (file == null) {
                logger.debug("Unable to find file resource at {}", translatePath(path));
                return false;
            }

            // A new file needs its parent folders first, because createNewFile throws an
            // IOException when the parent is missing.
            if (!file.exists()) {

                // Create the parent folder
                if (!file.getParentFile().exists()) {
                    boolean success = file.getParentFile().mkdirs();
                    if (!success) {
                        logger.debug("Unable to create parent folder {}", file.getParentFile().getAbsolutePath());
                        return false;
                    } else {
                        logger.debug("Creating parent folder {}", file.getParentFile().getAbsolutePath());
                    }
                }

                // Create an empty file
                boolean success = file.createNewFile();

                if (!success) {
                    logger.debug("Unable to create new file {}", file.getAbsolutePath());
                }

                logger.debug("Created new file at {}", file.getAbsolutePath());
            }

            // FileOutputStream truncates existing contents, so the upload fully replaces the file;
            // only the output stream is closed here, and the caller's input stream stays open.
            try (FileOutputStream out = new FileOutputStream(file)) {
                IOUtils.copy(data, out);
            }

            return true;

        } catch (Exception e) {
            // Any exception while opening, creating or copying becomes false; the path is logged
            // but the exception is not.
            logger.error("Error when writing file at {}", translatePath(path));
            return false;
        }
    }

    @Override
    public FileHandle read(String... path) {

        if (path == null || path.length == 0) {
            logger.error("Empty path when reading file resource");
            return null;
        }

        try {
            File file = open(path);

            // A path outside the root and a path that does not exist both yield null, which
            // callers treat as not found.
            if (file == null || !file.exists()) {
                logger.debug("Unable to find file resource at {}", translatePath(path));
                return null;
            }

            // The handle is built from the requested segments, not from the resolved File.
            FileHandle handle = new FileHandle(path);

            // If I'm a known text file type, then read and return me
            if (supportedFileTypes.contains(handle.getSuffix())) {
                // Only handles whose suffix is in the text list get contents; any other file, such
                // as an image, is returned with no contents set here.
                logger.debug("Reading file {} from disk", path);
                // readFileToString without a charset decodes with the platform default encoding.
                handle.setContents(org.apache.commons.io.FileUtils.readFileToString(file));
            }

            return handle;

        } catch (Exception e) {
            logger.error("Error when reading file at {}", translatePath(path));
            return null;
        }
    }

    /**
     * Opens the resource at path
     *
     * @param path a tokenised path
     * @return the File, from the classpath if found there, otherwise from the local filesystem; null if the path lies outside the base folder
     * @throws java.net.URISyntaxException
     */
    public File open(String... path) throws URISyntaxException {
        // With root src/main/webapp/ and the segments css and main.css, this gives
        // src/main/webapp//css/main.css on Unix.
        final String pathString = translatePath(path);
        logger.debug("Opening resource at {}", pathString);

        // The check runs before either lookup, so a segment such as .. that climbs above the root
        // is refused for both the classpath and the filesystem.
        if (!isWithinRoot(pathString)) {
            logger.debug("Resource at {} is outside the base folder", pathString);
            return null;
        }

        // getResource returns null when nothing is found, and the NullPointerException this causes
        // selects the filesystem fallback; a resource inside a jar gives a non-file URI, for which
        // the File constructor throws IllegalArgumentException to the caller.
        try {
            // Can I find it on the classpath?
            return new File(Thread.currentThread().getContextClassLoader().getResource(pathString).toURI());
        } catch (NullPointerException e) {
            // What about in my local filesystem?
            return new File(pathString);
        }
    }

    /**
     * Translates path components into a string path
     *
     * @return a system-specific path
     */
    protected String translatePath(String... path) {
        // The buffer starts from root as it is; a single empty segment yields root plus one
        // separator, which isWithinRoot uses as its base.
        StringBuffer pathString = new StringBuffer(root);
        for (String node : path) {
            add(pathString, node);
        }
        return pathString.toString();
    }

    private void add(StringBuffer parent, String child) {
        parent.append(File.separatorChar).append(child);
    }

    private boolean isWithinRoot(String pathString) {
        try {
            // Both sides are canonicalised, so .. segments and symbolic links are resolved first;
            // Path.startsWith compares whole name elements, so a sibling such as webapp2 does not
            // count as inside webapp.
            File base = new File(translatePath("")).getCanonicalFile();
            File target = new File(pathString).getCanonicalFile();
            return target.toPath().startsWith(base.toPath());
        } catch (IOException e) {
            return false;
        }
    }
}
