package renretia.editor.service.io.config;

import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.conf.event.ConfigurationAdded;
import renretia.conf.event.ConfigurationModified;
import renretia.editor.content.config.ConfigHandle;
import renretia.editor.service.io.ContentService;
import renretia.fig.Config;
import renretia.fig.Fig;
import renretia.fig.loader.Loader;
import renretia.fig.loader.MergedPropertiesLoader;
import renretia.fig.loader.PropertiesLoader;

/**
 * Reads and writes .conf files under root, keeps the in-memory Fig hierarchy in step, and
 * announces changes on the event bus. One instance serves the application, so the events of a
 * batch can be posted once it is done.
 */
@Singleton
public class ConfigService extends ContentService<ConfigHandle> {

    private static final String DEFAULT_BASE_PATH = "src" + File.separatorChar + "main" + File.separatorChar + "resources" + File.separatorChar + "conf";

    private static final Logger logger = LoggerFactory.getLogger(ConfigService.class);

    private Fig fig;

    private EventBus eventBus;

    /**
     * The events that writes in batch mode held back, one per file.
     */
    private final Map<File, Object> batchEvents = new LinkedHashMap<>();

    @Inject
    public ConfigService(Fig fig, EventBus eventBus) {
        // Settings come from the services/content/config node. Its "base" value becomes the root
        // that every write resolves against.
        super(fig.get("services", "content", "config"));
        this.fig = fig;
        this.eventBus = eventBus;
        this.root = config.value("base").as_string();
    }

    @Override
    public ConfigHandle read(String... path) {
        // Returns null when the path is unknown, its loader is not properties based, or the file
        // cannot be read.
        Config config = fig.get(path);
        if (config != null) {
            PropertiesLoader loader = null;
            Loader configLoader = config.getLoader();
            if (configLoader instanceof PropertiesLoader) {
                loader = (PropertiesLoader) configLoader;
            } else if (configLoader instanceof MergedPropertiesLoader) {
                // For merged configs only the primary loader's file is read, so the handle shows
                // that file, not the merged result.
                loader = ((MergedPropertiesLoader) configLoader).getPrimaryLoader();
            }
            if (loader != null) {
                File file = loader.fileForConfig(config);
                logger.debug("Got back file {} for config path {}", file, config.path());
                try {
                    ConfigHandle handle = new ConfigHandle(config);
                    logger.debug("Reading config {} from disk at {}", path, file.getAbsolutePath());
                    handle.setContents(FileUtils.readFileToString(file));
                    return handle;
                } catch (IOException e) {
                    logger.error("Error when reading config from disk at {}", file.getAbsolutePath(), e);
                }
            } else {
                logger.debug("Loader for config {} is neither a PropertiesLoader nor a MergedPropertiesLoader", config.path());
            }
        }
        return null;
    }

    /**
     * Writes out configuration properties to the config hierarchy using the path provided
     *
     * @param properties the prop data
     * @param path       the config key
     * @return true if written successfully
     */
    public boolean write(Map<String, Object> properties, String... path) {
        return write(properties, false, path);
    }

    /**
     * Writes out configuration properties to the config hierarchy using the path provided
     *
     * @param properties the prop data
     * @param batchMode  specifies whether to trigger an event when writing or hold it back until postBatchEvents, for bulk operations
     * @param path       the config key
     * @return true if written successfully
     */
    public boolean write(Map<String, Object> properties, boolean batchMode, String... path) {
        StringBuffer contents = new StringBuffer();
        // Each entry becomes a "key: value" line using the value's string form, in the map's
        // iteration order.
        properties.forEach((key, value) -> {
            contents.append(key);
            contents.append(": ");
            contents.append(value);
            contents.append("\n");
        });
        // The loader reads .conf files as java.util.Properties does, in ISO 8859-1 with unicode
        // escapes, so each character beyond ISO 8859-1 is written as its escape.
        StringBuilder escaped = new StringBuilder();
        contents.chars().forEach(c -> escaped.append(c > 0xff ? String.format("\\u%04x", c) : String.valueOf((char) c)));
        return write(IOUtils.toInputStream(escaped, StandardCharsets.ISO_8859_1), batchMode, path);
    }

    /**
     * Writes out configuration properties to the config hierarchy using the path provided
     *
     * @param data the data to write to the config store
     * @param path the key key
     * @return true if written successfully
     */
    @Override
    public boolean write(InputStream data, String... path) {
        return write(data, false, path);
    }

    /**
     * Writes out configuration properties to the config hierarchy using the path provided
     *
     * @param data      the data to write to the config store
     * @param batchMode specifies whether to trigger an event when writing or hold it back until postBatchEvents, for bulk operations
     * @param path      the key key
     * @return true if written successfully
     */
    @Override
    public boolean write(InputStream data, boolean batchMode, String... path) {
        if (logger.isDebugEnabled()) {
            logger.debug("Writing config node at {}", translatePath(path));
        }
        try {
            // An empty path writes nothing and returns false.
            if (path.length > 0) {
                Config config = null;
                File folder = new File(root);
                File base = folder;
                // All segments but the last are folders, and the last names the file. ("search",
                // "main", "fields") writes root/search/main/fields.conf.
                for (int i = 0; i < path.length - 1; i++) {
                    String node = path[i];
                    // The first segment starts from the top-level config of that name, or a new
                    // one added to Fig if Fig has none.
                    if (config == null) {
                        config = fig.get(node);
                        if (config == null) {
                            config = new Config(node);
                            fig.add(config);
                        }
                        File parentFolder = folder;
                        folder = new File(folder, node);
                        // This is checked after each step and before any folder is created, so
                        // ".." or absolute segments cannot reach outside root.
                        if (!isWithin(base, folder)) {
                            logger.warn("Config path {} resolves outside of {}", translatePath(path), base.getAbsolutePath());
                            return false;
                        }
                        if (!folder.exists()) {
                            folder.mkdirs();
                            logger.trace("Creating new folder {}", folder.getAbsolutePath());
                            // A new top-level folder gets a node.conf inside it unless one already
                            // sits beside the folder.
                            if (!new File(parentFolder, node + ".conf").exists()) {
                                File f = new File(folder, node + ".conf");
                                f.createNewFile();
                                logger.trace("Creating new file {}", f.getAbsolutePath());
                            }
                        }
                    } else {
                        File parentFolder = folder;
                        folder = new File(folder, node);
                        if (!isWithin(base, folder)) {
                            logger.warn("Config path {} resolves outside of {}", translatePath(path), base.getAbsolutePath());
                            return false;
                        }
                        if (!folder.exists()) {
                            logger.trace("Creating new folder in {}/{}", folder, node);
                            folder.mkdirs();
                            if (i == path.length - 1) {
                                if (!new File(parentFolder, node + ".conf").exists()) {
                                    new File(folder, node + ".conf").createNewFile();
                                }
                            }
                        }
                        // Deeper segments are added as extensions so the Config chain follows the
                        // folder chain.
                        config.extend_with(new Config(node));
                        config = config.extension(node);
                    }
                }
                if (folder == null) {
                    logger.warn("Unable to locate resoure at {}", translatePath(path));
                    return false;
                } else {
                    String configName = path[path.length - 1];
                    // The last segment has not been checked yet, so the target file itself is
                    // tested against root.
                    if (!isWithin(base, new File(folder, configName + ".conf"))) {
                        logger.warn("Config path {} resolves outside of {}", translatePath(path), base.getAbsolutePath());
                        return false;
                    }
                    Object eventObject;
                    // config is still null only for a one-segment path, which becomes a new
                    // top-level config.
                    if (config == null) {
                        fig.add(new Config(configName));
                        config = fig.get(configName);
                    } else {
                        config.extend_with(new Config(configName));
                        config = config.extension(configName);
                    }
                    File file = new File(folder, configName + ".conf");
                    // Added or Modified is chosen by whether the file existed before this write. The
                    // event names the file itself, as the configuration watcher's events do.
                    if (!file.exists()) {
                        file.createNewFile();
                        eventObject = new ConfigurationAdded(folder.toPath(), file.getName(), config);
                    } else {
                        eventObject = new ConfigurationModified(folder.toPath(), file.getName(), config);
                    }
                    logger.debug("Writing config file at location {} to file {}", path, file.getAbsolutePath());
                    // The event is posted only after the data is fully copied, and is held back in
                    // batch mode until postBatchEvents. Only the output stream is closed here; the
                    // input stream stays with the caller.
                    try (FileOutputStream out = new FileOutputStream(file)) {
                        IOUtils.copy(data, out);
                        if (!batchMode) {
                            eventBus.post(eventObject);
                        } else {
                            synchronized (batchEvents) {
                                batchEvents.putIfAbsent(file, eventObject);
                            }
                        }
                        return true;
                    }
                }
            }
        } catch (IOException e) {
            // Any I/O failure, including one from a canonical path check, ends in false.
            logger.error("Error when writing config nodes", e);
        }
        return false;
    }

    /**
     * Posts the events that writes in batch mode held back, once per file, e.g. after a bulk
     * operation.
     */
    public void postBatchEvents() {
        List<Object> events;
        synchronized (batchEvents) {
            events = new ArrayList<>(batchEvents.values());
            batchEvents.clear();
        }
        events.forEach(eventBus::post);
    }

    private static boolean isWithin(File base, File target) throws IOException {
        // Path.startsWith compares whole name elements, so root "conf" does not contain
        // "conf-old". Canonical forms resolve ".." and symbolic links first.
        return target.getCanonicalFile().toPath().startsWith(base.getCanonicalFile().toPath());
    }

    /**
     * Joins segments with "/" for log messages only; it does not build file paths.
     */
    private static final String translatePath(String... path) {
        StringBuffer pathString = new StringBuffer();
        for (String node : path) {
            if (pathString.length() > 0) {
                pathString.append("/");
            }
            pathString.append(node);
        }
        return pathString.toString();
    }
}
