package renretia.conf.event;

import java.nio.file.Path;

import renretia.fig.Config;

/**
 * A configuration file or folder was deleted.
 */
public class ConfigurationDeleted extends ConfigurationEvent {

    public ConfigurationDeleted(Path configRoot, String configName, Config config) {
        super(configRoot, configName, config);
    }
}
