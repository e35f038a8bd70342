package renretia.editor.service.io.file;

import com.google.inject.Inject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collection;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.editor.content.file.FileHandle;
import renretia.editor.service.io.ContentService;
import renretia.fig.Fig;

/**
 * A generic file service that can access resources stored on disk or obtained through the class loader.
 */
public class FileService extends ContentService<FileHandle> {
    /**
     * Default base folder relative to the working directory, e.g. "src/main/webapp/" on Unix; each
     * %1$s is replaced by the platform separator.
     */
    private static final String DEFAULT_BASE_PATH = String.format("src%1$smain%1$swebapp%1$s", File.separatorChar);
    private static final Logger logger = LoggerFactory.getLogger(FileService.class);
    /**
     * Comma-separated suffixes whose contents read() loads into memory; files with other suffixes
     * are returned as a handle with no contents.
     */
    private static final String DEFAULT_TEXT_FILE_TYPES = "html,txt,js,css,less";
    private Collection<String> supportedFileTypes;

    /**
     * Initialises the file service with its configuration.
     */
    @Inject
    public FileService(Fig fig) {
        super(fig.get("services", "content", "file"));
        root = (config != null) ? config.value("base").as_string() : DEFAULT_BASE_PATH;
        String fileTypes = (config != null && config.has("file-types")) ? config.value("file-types").as_string() : DEFAULT_TEXT_FILE_TYPES;
        // Entries are compared exactly with the handle suffix, so a space after a comma in the
        // configured list makes that type not match.
        supportedFileTypes = Arrays.asList(fileTypes.split(","));
    }

    @Override
    public boolean write(InputStream data, final String... path) {
        return write(data, false, path);
    }

    @Override
    public boolean write(InputStream data, boolean batchMode, final String... path) {
        // A null or empty path is refused before any file lookup.
        if(path != null && path.length != 0) {
            try {
                File file = open(path);

                if(file == null) {
                    logger.debug("Unable to find file resource at {}", translatePath(path));
                    return false;
                }

                if(!file.exists()) {
                    // Missing parent folders must exist before createNewFile can succeed.
                    if(!file.getParentFile().exists()) {
                        boolean success = file.getParentFile().mkdirs();

                        if(!success) {
                            logger.debug("Unable to create parent folder {}", file.getParentFile().getAbsolutePath());
                            return false;
                        }
                        logger.debug("Creating parent folder {}", file.getParentFile().getAbsolutePath());
                    }

                    boolean success = file.createNewFile();

                    if(!success) {
                        logger.debug("Unable to create new file {}", file.getAbsolutePath());
                    }

                    logger.debug("Created new file at {}", file.getAbsolutePath());
                }

                // Opening the stream truncates any existing content, and try-with-resources closes
                // it even if copying fails. The input stream is left open for the caller.
                try (FileOutputStream out = new FileOutputStream(file)) {
                    IOUtils.copy(data, out);
                }

                return true;
            } catch (Exception e) {
                logger.error("Error when writing file at {}", translatePath(path));
                return false;
            }
        }
        else {
            logger.error("Empty path when writing file resource");
            return false;
        }
    }

    @Override
    public FileHandle read(final String... path) {
        if(path != null && path.length != 0) {
            try {
                File file = open(path);

                // A null file also means the path lies outside the base folder.
                if(file == null || !file.exists()) {
                    logger.debug("Unable to find file resource at {}", translatePath(path));
                    return null;
                }

                // The handle is built from the raw path segments, not from the resolved file.
                FileHandle handle = new FileHandle(path);

                // Read text files directly to memory
                if (supportedFileTypes.contains(handle.getSuffix())) {
                    logger.debug("Reading file {} from disk", path);
                    String contents = org.apache.commons.io.FileUtils.readFileToString(file);
                    handle.setContents(contents);
                }

                return handle;
            } catch (Exception e) {
                logger.error("Error when reading file at {}", translatePath(path));
                return null;
            }
        }
        else {
            logger.error("Empty path when reading file resource");
            return null;
        }
    }

    /**
     * Resolves path segments under the root and returns null when the result escapes it. A class
     * loader resource with that name is preferred; if none exists, the path is taken relative to
     * the working directory.
     */
    public File open(String... path) throws URISyntaxException {
        String pathString = translatePath(path);
        logger.debug("Opening resource at {}", pathString);
        if (!isWithinRoot(pathString)) {
            logger.warn("Resource path {} lies outside the base folder", pathString);
            return null;
        }
        try {
            // getResource returns null for an unknown name, so toURI throws the
            // NullPointerException caught below.
            return new File(Thread.currentThread().getContextClassLoader().getResource(pathString).toURI());
        } catch (NullPointerException e) {
            // getResource returned null, then create a new File from path string
            return new File(pathString.toString());
        }
    }

    /**
     * Joins the root and segments with the platform separator, e.g. root "web" and ("a", "b.txt")
     * give "web/a/b.txt" on Unix.
     */
    protected String translatePath(String... path) {
        StringBuffer pathString = new StringBuffer(root);
        for(String node : path) {
            this.add(pathString, node);
        }
        return pathString.toString();
    }

    private void add(StringBuffer parent, String child) {
        parent.append(File.separatorChar).append(child);
    }

    private boolean isWithinRoot(String pathString) {
        // The appended separator and normalize() make the check work on resolved paths. For
        // example, "web/../x" normalizes outside "web" and is rejected. Path.startsWith compares
        // whole name elements, so "webapp2" does not count as inside "webapp".
        Path base = Paths.get(root + File.separatorChar).toAbsolutePath().normalize();
        return Paths.get(pathString).toAbsolutePath().normalize().startsWith(base);
    }
}
