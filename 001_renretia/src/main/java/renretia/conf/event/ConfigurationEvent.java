package renretia.conf.event;

import java.nio.file.Path;

import renretia.event.Event;
import renretia.fig.Config;

/**
 * A configuration file or folder was added, modified or deleted. The config root is the folder it
 * sits in and the config name its file or folder name. The config is the node it holds, where the
 * poster has it (the configuration watcher has none).
 */
public abstract class ConfigurationEvent extends Event {

    private final Path configRoot;

    private final String configName;

    private final Config config;

    protected ConfigurationEvent(Path configRoot, String configName, Config config) {
        this.configRoot = configRoot;
        this.configName = configName;
        this.config = config;
    }

    public String getConfigRoot() {
        return configRoot.toString();
    }

    public String getConfigName() {
        return configName;
    }

    public Config getConfig() {
        return config;
    }
}
