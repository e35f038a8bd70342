/*
 * Builds a downloadable project from the bundled search-app-project.zip in three steps that must
 * run in order. unpack copies and extracts the zip into a random temp directory and returns that
 * directory. update overlays the standalone app and config folders onto the extracted project, and
 * pack renames the project folder to the app id and zips it beside itself. The temp directory
 * returned by unpack is the handle the later steps share.
 */
package renretia.app.project;

import com.google.inject.Singleton;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zeroturnaround.zip.ZipUtil;

@Singleton
public class ProjectService {

    private static final Logger logger = LoggerFactory.getLogger(ProjectService.class);

    public static final String SEARCH_APP_PROJECT = "search-app-project";

    private static final String SEARCH_APP_PROJECT_ZIP = SEARCH_APP_PROJECT + ".zip";

    private static final String STANDALONE_APP_DIR = "app";

    private static final String PROJECT_APP_DIR = "src/main/webapp";

    private static final String STANDALONE_CONF_DIR = "config";

    private static final String PROJECT_CONF_DIR = "src/main/resources/conf";

    /**
     * Unpacks the search-app-project.zip into a temporary directory.
     */
    public File unpack() throws Exception {
        String zipPath = Paths.get("resources", SEARCH_APP_PROJECT_ZIP).toString();

        // look for the base project zip file
        URL projectResource = getClass().getClassLoader().getResource(zipPath);
        // getResource returns null when the zip is not on the classpath, and that case is turned
        // into a FileNotFoundException.
        if (projectResource == null) {
            throw new FileNotFoundException("Error unpacking project: unable to locate " + SEARCH_APP_PROJECT_ZIP);
        }

        // create the temp app directory
        File tempDir = Paths.get(System.getProperty("java.io.tmpdir"), UUID.randomUUID().toString()).toFile();
        if (!tempDir.exists()) {
            if (!tempDir.mkdir()) {
                throw new FileNotFoundException("Error unpacking project: unable to create temporary directory");
            }
        }

        Path projectTempLocation = tempDir.toPath();
        Path projectZip = projectTempLocation.resolve(SEARCH_APP_PROJECT_ZIP);
        Path unpackedZip = projectTempLocation.resolve(SEARCH_APP_PROJECT);

        try {
            logger.debug("Copying search app project from {} into {}", projectResource, projectTempLocation);
            // Paths.get(URI) needs a file-system URI, so this works only when the zip resource is
            // a plain file, not an entry inside a jar.
            Files.copy(Paths.get(projectResource.toURI()).toAbsolutePath(), projectZip, StandardCopyOption.REPLACE_EXISTING);

            logger.debug("Unpacking search app project into {}", unpackedZip);
            ZipUtil.unpack(projectZip.toFile(), unpackedZip.toFile());
        } catch (DirectoryNotEmptyException ex) {
            FileUtils.deleteDirectory(tempDir);
            return unpack();
        }

        // Returns the temp directory, not the extracted folder, because update and pack both
        // resolve search-app-project beneath it.
        return projectTempLocation.toFile();
    }

    /**
     * Copy of the webapp and configuration in the standalone version into the unpacked project
     *
     * @param dir The directory that the project was unpacked into
     */
    public void update(String dir) throws Exception {
        if (dir == null || dir.isEmpty()) {
            throw new NullPointerException("Error updating project: the directory containing the unpacked project is undefined.");
        }

        String src;
        String tgt;


            // The standalone app folder lands in the Maven webapp folder, for example
            // <tmp>/<uuid>/search-app-project/src/main/webapp; config is copied into
            // src/main/resources/conf the same way.
            src = STANDALONE_APP_DIR;
            tgt = Paths.get(dir, SEARCH_APP_PROJECT, PROJECT_APP_DIR).toString();
            copyDirectory(src, tgt);


            src = STANDALONE_CONF_DIR;
            tgt = Paths.get(dir, SEARCH_APP_PROJECT, PROJECT_CONF_DIR).toString();
            copyDirectory(src, tgt);

    }

    /**
     * Copies from one directory/file to another
     *
     * @param src The directory being copied
     * @param tgt The location being copied to
     */
    private void copyDirectory(String src, String tgt) throws Exception {
        if (src == null || tgt == null) {
            throw new NullPointerException("Unable to copy project files as the required directories are not defined");
        }

        File srcResource = toFile(src);
        File targetResource = toFile(tgt);

        logger.debug("Copying files from {} to {}", srcResource, targetResource);
        // Commons IO creates the target if needed and overwrites same-named files, so the
        // standalone files replace the project's defaults while other project files stay.
        FileUtils.copyDirectory(srcResource, targetResource);
    }

    /**
     * Resolves a classpath resource into a File, falling back to a plain file path
     *
     * @param file the resource name or file path being converted
     */
    private File toFile(String file) throws Exception {
        try {
            // When the name is not on the classpath, getResource gives null and toURI throws
            // NullPointerException, so the name is then used as a path relative to the working
            // directory.
            return new File(getClass().getClassLoader().getResource(file).toURI());
        } catch (NullPointerException ex) {
            return new File(file);
        }
    }

    /**
     * Packs the project
     */
    public void pack(File dir, String appId) throws IOException {
        if (dir == null || !dir.exists()) {
            throw new FileNotFoundException("Error packing project: the directory containing the unpacked project cannot be found");
        }

        if (appId == null || appId.isEmpty()) {
            throw new NullPointerException("Error packing project: the app id is not defined");
        }

        // rename the directory from SEARCH_APP_PROJECT to the app id
        String projectLocation = dir.toString();
        // Both paths are normalized, so an id like ../x, which escapes the temp directory, or .,
        // which is the directory itself, is rejected.
        Path base = Paths.get(projectLocation).toAbsolutePath().normalize();
        Path app = base.resolve(appId).normalize();
        if (!app.startsWith(base) || app.equals(base)) {
            throw new IllegalArgumentException("Error packing project: the app id is not a valid directory name");
        }
        // Renames search-app-project to the id, for example <tmp>/<uuid>/demo.
        Files.move(Paths.get(projectLocation, SEARCH_APP_PROJECT), app, StandardCopyOption.REPLACE_EXISTING);

        // zip up the app
        File project = new File(app.toString() + ".zip");
        ZipUtil.pack(app.toFile(), project);
    }
}
