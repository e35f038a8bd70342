/*
 * Posted by ConfigurationWatcher for a removed entry; unlike the add and modify events it takes no
 * Config argument.
 */
package renretia.conf.event;

import java.nio.file.Path;

/**
 * A configuration file or folder was deleted.
 */
public class ConfigurationDeleted extends ConfigurationEvent {

    public ConfigurationDeleted(Path configRoot, String configName) {
        super(configRoot, configName);
    }
}
