package renretia.conf.event;

import java.nio.file.Path;

import renretia.fig.Config;

/**
 * A configuration file or folder was added.
 */
public class ConfigurationAdded extends ConfigurationEvent {

    public ConfigurationAdded(Path configRoot, String configName, Config config) {
        super(configRoot, configName, config);
    }
}
