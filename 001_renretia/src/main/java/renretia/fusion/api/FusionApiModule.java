/*
 * Guice module that binds a single FusionSessionStore for the whole injector. The store's expiry
 * comes from the timeout entry of the security fusion configuration when present, otherwise from
 * the store's default duration.
 */
package renretia.fusion.api;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.AbstractRenreTiaModule;
import renretia.RenreTiaModule;
import renretia.fig.Config;
import renretia.fig.Fig;
import renretia.fusion.api.session.FusionSessionStore;
import renretia.util.FigUtils;

public class FusionApiModule extends AbstractRenreTiaModule {
    private static final Logger logger = LoggerFactory.getLogger(FusionApiModule.class);
    private static final String TIMEOUT = "timeout";

    public FusionApiModule() {
        super(RenreTiaModule.Priority.LOWEST);
    }

    @Override
    protected void configure() {
        Fig fig = Fig.getInstance(FigUtils.getApplicationLoader());
        FusionSessionStore sessionStore = new FusionSessionStore();

        Config config = fig.get("security", "fusion");

        // The timeout goes to the one-argument constructor, which reads it as minutes; a timeout
        // of 30 makes sessions expire 30 minutes after being written.
        if(config != null && config.has(TIMEOUT)) {
            sessionStore = new FusionSessionStore(config.value(TIMEOUT).as_long());
        }

        bind(FusionSessionStore.class).toInstance(sessionStore);

        logger.info("Fusion API Module loaded!");
    }
}
