package renretia.editor.service.io.config;

import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringBufferInputStream;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.conf.event.ConfigurationAdded;
import renretia.conf.event.ConfigurationEvent;
import renretia.conf.event.ConfigurationModified;
import renretia.editor.content.config.ConfigHandle;
import renretia.editor.service.io.ContentService;
import renretia.fig.Config;
import renretia.fig.Fig;
import renretia.fig.loader.Loader;
import renretia.fig.loader.MergedPropertiesLoader;
import renretia.fig.loader.PropertiesLoader;

/**
 * A ContentService implementation that provides access to configuration files.
 *
 */
public class ConfigService extends ContentService<ConfigHandle> {

	private static final String DEFAULT_BASE_PATH = "src" + File.separatorChar + "main" + File.separatorChar +
			"resources" + File.separatorChar + "conf";
	private static final Logger logger = LoggerFactory.getLogger(ConfigService.class);

	private Fig fig;
	private EventBus eventBus;


	@Inject
	public ConfigService(Fig fig, EventBus eventBus) {
		super(fig.get("services", "content", "config"));
		this.fig = fig;
		this.eventBus = eventBus;

		// Writes resolve relative to the "base" value of the services.content.config node.
		root = config.value("base").as_string();
	}

	@Override
	public ConfigHandle read(String... path) {

		Config config = fig.get(path);
		if (config!=null) {

			PropertiesLoader loader = null;
			// Only properties loaders can map a config to a file. For a merged loader, only the
			// primary loader's file is read. An unknown config, any other loader, or a read error
			// returns null.
			Loader configLoader = config.getLoader();
			if (configLoader instanceof PropertiesLoader) {
				loader = (PropertiesLoader) configLoader;
			} else if (configLoader instanceof MergedPropertiesLoader) {
				loader = ((MergedPropertiesLoader) configLoader).getPrimaryLoader();
			}

			if (loader!=null) {
				File file = loader.fileForConfig(config);
				logger.debug("Got back file {} for config path {}", file, config.path());

				try {
					ConfigHandle handle = new ConfigHandle(config);

					logger.debug("Reading config {} from disk at {}", path, file.getAbsolutePath());

					String contents = FileUtils.readFileToString(file);
					handle.setContents(contents);

					return handle;
				} catch (IOException e) {
					logger.error("Error when reading config from disk at {}", file.getAbsolutePath(), e);
					return null;
				}
			} else {
				logger.debug("Loader for config {} is neither a PropertiesLoader nor a MergedPropertiesLoader", config.path());
			}
		}
		return null;
	}

	public boolean write(Map<String, Object> properties, String... path) {
		return write(properties, false, path);
	}

	public boolean write(Map<String, Object> properties, boolean batchMode, String... path) {
		// Each entry becomes one "key: value" line in map iteration order, e.g. {a=1} gives "a:
		// 1\n". A null value is written as "null".
		StringBuffer contents = new StringBuffer();
		properties.forEach((key, value)->{
			contents.append(key);
			contents.append(": ");
			contents.append(value);
			contents.append("\n");
		});

		return write(new StringBufferInputStream(contents.toString()), batchMode, path);
	}

	@Override
	public boolean write(InputStream data, String... path) {
		return write(data, false, path);
	}

	@Override
	public boolean write(InputStream data, boolean batchMode, String... path) {

		if (logger.isDebugEnabled()) {
			logger.debug("Writing config node at {}", translatePath(path));
		}

		try {
			// An empty path writes nothing.
			if (path.length <= 0) return false;

			Config config = null;
			File folder = new File(root);
			File base = folder;

			for (int i=0; i<path.length-1; i++) {
				String node = path[i];

				// The first node reuses an existing top-level config, or else a new detached one.
				// Deeper nodes are attached as extensions.
				if (config==null) {
					config = fig.get(node);
					if (config==null) {
						config = new Config(node);
					}

					File parentFolder = folder;
					folder = new File(folder, node);

					// A segment such as ".." that resolves outside root fails the write before
					// anything is created at that level.
					if (!isWithin(base, folder)) {
						logger.warn("Config path {} resolves outside of {}", translatePath(path), base.getAbsolutePath());
						return false;
					}

					if (!folder.exists()) {
						folder.mkdirs();
						logger.trace("Creating new folder {}", folder.getAbsolutePath());

						// A newly created folder gets an empty same-named .conf inside it, unless
						// the parent already holds one.
						if (!(new File(parentFolder, node+".conf").exists())) {
							File f = new File(folder, node+".conf");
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

						if (i==path.length-1) {
							if (!(new File(parentFolder, node+".conf").exists())) {
								new File(folder, node+".conf").createNewFile();
							}
						}
					}

					config.extend_with(new Config(node));
					config = config.extension(node);
				}
			}

			if (folder==null) {
				logger.warn("Unable to locate resoure at {}", translatePath(path));
				return false;
			}

			String configName = path[path.length-1];

			File file = new File(folder, configName+".conf");
			if (!isWithin(base, file)) {
				logger.warn("Config path {} resolves outside of {}", translatePath(path), base.getAbsolutePath());
				return false;
			}

			// A one-element path adds a new top-level config to fig; longer paths add it as an
			// extension.
			if (config==null) {
				fig.add(new Config(configName));
			} else {
				config.extend_with(new Config(configName));
				config = config.extension(configName);
			}

			ConfigurationEvent event;
			// The event type is fixed before writing: Added if the file did not exist, Modified
			// otherwise.
			if (!file.exists()) {
				file.createNewFile();
				event = new ConfigurationAdded(folder.toPath(), configName, config);
			} else {
				event = new ConfigurationModified(folder.toPath(), configName, config);
			}

			logger.debug("Writing config file at location {} to file {}", path, file.getAbsolutePath());

			// The file is truncated and overwritten. The event is posted only after the copy
			// completes.
			try (FileOutputStream out = new FileOutputStream(file)) {
				IOUtils.copy(data, out);
				if (!batchMode) {
					eventBus.post(event);
				}
				return true;
			}

		} catch (IOException e) {
			// Folders and files created before the failure are left in place.
			logger.error("Error when writing config nodes", e);
		}

		return false;
	}

	private static boolean isWithin(File base, File file) throws IOException {
		// Canonical paths resolve ".." and symbolic links. The trailing separator stops "/conf"
		// from accepting "/conf2/x".
		String basePath = base.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return filePath.equals(basePath) || filePath.startsWith(prefix);
	}

	/**
	 * Joins nodes with "/" for log messages, e.g. ("a","b") gives "a/b".
	 */
	private final static String translatePath(String... path) {
		StringBuffer pathString = new StringBuffer();
		for (String node : path) {
			if (pathString.length()>0) {
				pathString.append("/");
			}
			pathString.append(node);
		}
		return pathString.toString();
	}

}
