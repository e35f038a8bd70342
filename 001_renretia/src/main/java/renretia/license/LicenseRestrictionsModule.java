/*
 * Maps LicenseRestrictionFilter onto the all-requests pattern and binds one LicenseManager per
 * injector, built from the module's event bus. It also routes every call to a method annotated
 * with LicenseRestricted through a LicenseRestrictionChecker.
 */
package renretia.license;

import com.google.common.eventbus.EventBus;
import com.google.inject.Singleton;
import com.google.inject.matcher.Matchers;
import com.google.inject.servlet.ServletModule;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.AbstractRenreTiaModule;
import renretia.fig.Config;
import renretia.fig.Fig;
import renretia.util.FigUtils;

/**
 * Installs restrictions on protected resources to be enforced by the
 * {@link LicenseRestrictionFilter}.
 *
 */
public class LicenseRestrictionsModule extends AbstractRenreTiaModule {
    private static final Logger logger = LoggerFactory.getLogger(LicenseRestrictionsModule.class);

    private static final String RENRETIA_CONF = "renretia";
    private static final String ALL_REQUESTS_PATTERN = "request-pattern-all";
    private static final String DEFAULT_ALL_REQUESTS_PATTERN = "/*";

    @Override
    protected void configure() {
        Config config = Fig.getInstance(FigUtils.getApplicationLoader()).get(RENRETIA_CONF);

        // Uses the same key and default as RequestPathPatterns, so this filter covers the same
        // requests as the context filter.
        final String allRequestsPattern = (config != null && config.has(ALL_REQUESTS_PATTERN)) ? config.value(ALL_REQUESTS_PATTERN).as_string()  : DEFAULT_ALL_REQUESTS_PATTERN;

        install(new ServletModule() {
            @Override
            protected void configureServlets() {
                filter(allRequestsPattern).through(LicenseRestrictionFilter.class);
            }
        });

        // The licence manager, and the check of every @LicenseRestricted method against it.
        final EventBus licenseEventBus = eventBus;
        bind(LicenseManager.class).toProvider(() -> new PLM(licenseEventBus)).in(Singleton.class);
        LicenseRestrictionChecker checker = new LicenseRestrictionChecker();
        // The checker is made with new, so requestInjection is what fills its injected
        // LicenseManager field when the injector is built.
        requestInjection(checker);
        bindInterceptor(Matchers.any(), Matchers.annotatedWith(LicenseRestricted.class), checker);

        logger.info("License Restrictions Module loaded!");
    }
}
