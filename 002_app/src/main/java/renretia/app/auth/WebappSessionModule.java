package renretia.app.auth;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.AbstractRenreTiaModule;

/**
 * Module that registers the web app session logout handling
 */
public class WebappSessionModule extends AbstractRenreTiaModule {

    private final static Logger logger = LoggerFactory.getLogger(WebappSessionModule.class);

    /**
     * Registers the subscriber that removes web app sessions on logout.
     */
    @Override
    protected void configure() {

        // Without this registration, logout would leave stored web app contexts in place until
        // they expire.
        eventBus.register(new WebappLogoutSubscriber());

        logger.info("Web App Session Module loaded!");
    }
}
