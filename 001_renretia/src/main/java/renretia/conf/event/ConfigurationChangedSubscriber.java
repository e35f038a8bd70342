/*
 * Turns every configuration change the watcher posts into a reload: each ConfigurationEvent
 * subtype reaches the one handler below, which logs the changed path and calls the inherited
 * reloadFig.
 */
package renretia.conf.event;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.inject.Inject;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.fig.Fig;

/**
 * Reloads the Fig whenever a configuration file or folder is added, modified or deleted.
 */
public class ConfigurationChangedSubscriber extends AbstractConfigurationChangedSubscriber {

    private static final Logger logger = LoggerFactory.getLogger(ConfigurationChangedSubscriber.class);

    @Inject
    public ConfigurationChangedSubscriber(EventBus eventBus, Fig fig) {
        super(eventBus, fig);
    }

    /**
     * Subscribing to the abstract type is enough, because Guava's EventBus also delivers an event
     * to handlers declared for its supertypes.
     */
    @Subscribe
    public void configChanged(ConfigurationEvent event) {
        logger.debug("Configuration change event received: {} on {}", event.getClass().getSimpleName(),
                event.getConfigRoot() + File.separator + event.getConfigName());
        reloadFig();
    }
}
