package renretia.editor.content.config;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import renretia.editor.content.ContentHandle;
import renretia.fig.Config;

@XmlAccessorType(XmlAccessType.PROPERTY)
public class ConfigHandle extends ContentHandle {

    protected Config config;

    /**
     * The handle path is taken from the config itself, so it names the node read.
     */
    public ConfigHandle(Config config) {
        super(config.path());
        this.config = config;
    }

    public Config getConfig() {
        return config;
    }
}
