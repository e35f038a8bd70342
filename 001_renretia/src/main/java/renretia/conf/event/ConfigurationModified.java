package renretia.conf.event;

import java.nio.file.Path;

import renretia.fig.Config;

/**
 * A configuration file or folder was modified.
 */
public class ConfigurationModified extends ConfigurationEvent {

    public ConfigurationModified(Path configRoot, String configName, Config config) {
        super(configRoot, configName, config);
    }
}
