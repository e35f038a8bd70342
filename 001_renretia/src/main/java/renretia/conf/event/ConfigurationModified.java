/*
 * Posted by ConfigurationWatcher when a watched entry changes; only the root and name are kept,
 * the Config argument is dropped.
 */
package renretia.conf.event;

import java.nio.file.Path;

import renretia.fig.Config;

/**
 * A configuration file or folder was modified.
 */
public class ConfigurationModified extends ConfigurationEvent {

    /**
     * The node the poster wrote, if any, is not kept: subscribers read the configuration again.
     */
    public ConfigurationModified(Path configRoot, String configName, Config config) {
        super(configRoot, configName);
    }
}
