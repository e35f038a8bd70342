/*
 * Posted by ConfigurationWatcher when an entry appears in a watched folder; it carries only the
 * root and name, since the Config argument never reaches a field.
 */
package renretia.conf.event;

import java.nio.file.Path;

import renretia.fig.Config;

/**
 * A configuration file or folder was added.
 */
public class ConfigurationAdded extends ConfigurationEvent {

    /**
     * The node the poster wrote, if any, is not kept: subscribers read the configuration again.
     */
    public ConfigurationAdded(Path configRoot, String configName, Config config) {
        super(configRoot, configName);
    }
}
