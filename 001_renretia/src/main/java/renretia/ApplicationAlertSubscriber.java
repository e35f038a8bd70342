/*
 * Once registered on the bus, Guava calls alert for each ApplicationAlertEvent posted, and the
 * event's message goes to the log at warn level.
 */
package renretia;

import com.google.common.eventbus.Subscribe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.event.ApplicationAlertEvent;

/**
 * Writes the alerts posted on the event bus, such as a licence about to expire, to the log.
 */
public class ApplicationAlertSubscriber {

    private static final Logger logger = LoggerFactory.getLogger(ApplicationAlertSubscriber.class);

    @Subscribe
    public void alert(ApplicationAlertEvent event) {
        logger.warn(event.getMessage());
    }
}
