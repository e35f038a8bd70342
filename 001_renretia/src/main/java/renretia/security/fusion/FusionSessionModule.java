/*
 * Guice module that builds on SpringSecurityModule's bindings, and only when the inherited enabled
 * flag is set. It binds the event bus, adds FusionAuthorisationFilter to the set of authorisation
 * filters, and binds SessionsApiRequestBuilder. After the injector is built, it registers the
 * FusionAuthenticator singleton and the filter on that bus, so both reconfigure on
 * FigReloadedEvent.
 */
package renretia.security.fusion;

import com.google.common.eventbus.EventBus;
import com.google.inject.Injector;
import com.google.inject.multibindings.Multibinder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.security.filter.AuthorisationFilter;
import renretia.security.springsecurity.SpringSecurityModule;

/**
 * Module for using the Spring Security API with Fusion session tokens.
 *
 */
public class FusionSessionModule extends SpringSecurityModule {

    private static final Logger logger = LoggerFactory.getLogger(FusionSessionModule.class);

    @Override
    protected void configure() {
        super.configure();
        // When the inherited flag is false, nothing Fusion-specific is bound.
        if (!enabled) {
            return;
        }

        bind(EventBus.class).toInstance(eventBus);

        // Multibinder adds to the set of authorisation filters, so this filter joins the others
        // instead of replacing them.
        final Multibinder<AuthorisationFilter> authorisationBinder = Multibinder.newSetBinder(binder(), AuthorisationFilter.class);
        authorisationBinder.addBinding().to(FusionAuthorisationFilter.class);

        bind(SessionsApiRequestBuilder.class);

        logger.info("Fusion Session Module loaded!");
    }

    @Override
    public void afterInjectorInitialised(final Injector injector) {
        if (!enabled) {
            return;
        }
        final EventBus eventBus = injector.getInstance(EventBus.class);

        if (eventBus != null) {
            eventBus.register(FusionAuthenticator.getInstance());
            // The filter is a Guice singleton, so the instance registered here is the same one
            // that runs in the filter chain.
            eventBus.register(injector.getInstance(FusionAuthorisationFilter.class));
        }
    }
}
