/*
 * Holds the bus and the Fig that subclasses share; reloadFig is the step a subclass calls when it
 * sees a change.
 */
package renretia.conf.event;

import com.google.common.eventbus.EventBus;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.fig.Fig;

/**
 * Base of the subscribers to configuration changes: they reload the Fig and tell the event bus
 * that it was reloaded.
 */
public abstract class AbstractConfigurationChangedSubscriber {

    private static final Logger logger = LoggerFactory.getLogger(AbstractConfigurationChangedSubscriber.class);

    protected final EventBus eventBus;

    protected final Fig fig;

    protected AbstractConfigurationChangedSubscriber(EventBus eventBus, Fig fig) {
        this.eventBus = eventBus;
        this.fig = fig;
    }

    /**
     * Reads the configuration again and posts a {@link FigReloadedEvent}.
     */
    protected void reloadFig() {
        // Reloaded before the post, so subscribers of FigReloadedEvent read the new values from
        // the same Fig instance the event carries.
        fig.reload();
        logger.info("Configuration reloaded");
        eventBus.post(new FigReloadedEvent(fig));
    }
}
