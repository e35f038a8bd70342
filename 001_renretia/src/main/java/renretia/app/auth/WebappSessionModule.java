package renretia.app.auth;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.AbstractRenreTiaModule;

public class WebappSessionModule extends AbstractRenreTiaModule {

    private final static Logger logger = LoggerFactory.getLogger(WebappSessionModule.class);

    @Override
    protected void configure() {
        eventBus.register(new WebappLogoutSubscriber());
        logger.info("Web App Session Module loaded!");
    }

}
