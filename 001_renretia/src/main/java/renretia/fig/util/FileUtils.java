package renretia.fig.util;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileUtils {

    private static final Logger logger = LoggerFactory.getLogger(FileUtils.class);

    private static final String FILE_PREFIX = "file://";

    /**
     * The file or folder at the location: a "file://" location is a path on disk; otherwise the
     * location is looked up on the class path (e.g. "conf"), and taken as a path on disk when it is
     * not found there.
     */
    public static File getResourceAsFile(String location) {
        if (location.startsWith(FILE_PREFIX)) {
            return new File(location.substring(FILE_PREFIX.length()));
        }
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        // The thread's context loader can be null, and the class's own loader stands in then.
        URL url = (classLoader != null ? classLoader : FileUtils.class.getClassLoader()).getResource(location);
        if (url != null && "file".equals(url.getProtocol())) {
            try {
                return new File(url.toURI());
            } catch (URISyntaxException e) {
                logger.warn("Unable to turn {} into a file", url, e);
            }
        }
        return new File(location);
    }
}
