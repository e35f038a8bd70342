/*
 * Base of the added, modified and deleted events, holding the folder and entry name the watcher
 * reported; the full path is rebuilt from the two.
 */
package renretia.conf.event;

import java.nio.file.Path;

import renretia.event.Event;

/**
 * A configuration file or folder was added, modified or deleted. The config root is the folder it
 * sits in and the config name its file or folder name.
 */
public abstract class ConfigurationEvent extends Event {

    private final Path configRoot;

    private final String configName;

    protected ConfigurationEvent(Path configRoot, String configName) {
        this.configRoot = configRoot;
        this.configName = configName;
    }

    /**
     * Gives the root as text through Path.toString, so callers get the folder's string form, not
     * the Path.
     */
    public String getConfigRoot() {
        return configRoot.toString();
    }

    public String getConfigName() {
        return configName;
    }
}
