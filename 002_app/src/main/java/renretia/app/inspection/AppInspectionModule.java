/*
 * Module registered at LOWEST priority that installs a servlet filter for app entry requests and
 * binds the inspection web resources, configuration services and page modifiers into the injector,
 * logging once done.
 */
package renretia.app.inspection;

import com.google.inject.servlet.ServletModule;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.AbstractRenreTiaModule;
import renretia.RenreTiaModule;
import renretia.app.inspection.filter.AppEntryFilter;
import renretia.app.inspection.service.AppConfigurationService;
import renretia.app.inspection.service.AppHostService;
import renretia.app.inspection.service.AppJsModifier;
import renretia.app.inspection.service.MessageProducerConfigurationService;
import renretia.app.inspection.service.PlatformConfigurationService;
import renretia.app.inspection.service.SearchHTMLModifier;
import renretia.app.inspection.service.SecurityConfigurationService;
import renretia.app.inspection.service.ThemeModifier;
import renretia.app.inspection.ws.AppHostResource;
import renretia.app.inspection.ws.AppSetupResource;
import renretia.fusion.FusionConfigurationResource;

/**
 * Module that provides access to the application inspection services
 */
public class AppInspectionModule extends AbstractRenreTiaModule {

    private final static Logger logger = LoggerFactory.getLogger(AppInspectionModule.class);

    /**
     * Constructor sets the priority
     */
    public AppInspectionModule() {
        // The opposite end of the priority scale from AppModule, which uses HIGHEST.
        super(RenreTiaModule.Priority.LOWEST);
    }

    /**
     * Configures the module: installs the app entry filter and binds the inspection resources and services.
     */
    protected void configure() {

        install(new ServletModule() {
            @Override
            protected void configureServlets() {
                // A pattern starting with an asterisk is a suffix match in Guice servlet modules,
                // so only request URIs ending in a slash pass through AppEntryFilter: /apps/demo/
                // does, /apps/demo/index.html does not.
                filter("*/").through(AppEntryFilter.class);
            }
        });

        // Each class is bound to itself with no scope or target given here, so the injector can
        // construct it and supply its dependencies.
        bind(FusionConfigurationResource.class);

        bind(AppSetupResource.class);

        bind(AppHostResource.class);

        bind(PlatformConfigurationService.class);

        bind(SecurityConfigurationService.class);

        bind(AppConfigurationService.class);

        bind(AppHostService.class);

        bind(MessageProducerConfigurationService.class);

        bind(ThemeModifier.class);

        bind(SearchHTMLModifier.class);

        bind(AppJsModifier.class);

        logger.info("Application inspection module loaded");
    }
}
