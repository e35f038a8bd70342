/*
 * Sets up the web layer in Guice. It builds the request path patterns from the application config
 * and maps the context, path, optional CORS and optional whitespace-trimming filters onto them. It
 * then serves the web services path through the Jersey Guice container and binds the REST
 * resources. Guice servlet runs matching filters in the order they are declared, so the context
 * filter runs first on every request, and the path filter runs before the CORS and trim filters.
 */
package renretia.http;

import com.cj.trim.trimFilter;
import com.google.inject.Singleton;
import com.google.inject.servlet.ServletModule;
import com.sun.jersey.guice.spi.container.servlet.GuiceContainer;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.AbstractRenreTiaModule;
import renretia.fig.Config;
import renretia.fig.Fig;
import renretia.fig.Value;
import renretia.fig.annotation.Configure;
import renretia.http.filter.CORSFilter;
import renretia.http.filter.RequestPathFilter;
import renretia.http.filter.RenretiaContextFilter;
import renretia.http.filter.RenretiaContextProvider;
import renretia.http.util.JsonProvider;
import renretia.service.rest.platform.PlatformGraphResource;
import renretia.service.rest.platform.PlatformResource;
import renretia.service.rest.service.SearchWithinFacetResource;
import renretia.ui.jsp.service.WebServicesUtils;
import renretia.util.FigUtils;

/**
 * Configures and installs the HTTP module.
 *
 */
public class HttpModule extends AbstractRenreTiaModule {
    private static final Logger logger = LoggerFactory.getLogger(HttpModule.class);
    public static final String UI_JSP_TRIM_WHITE_SPACE = "ui.jsp.trimWhiteSpace";
    public static final String PAGE_REQUESTS_ONLY = "*/";
    public static final String ALL_REQUESTS = "/*";
    private static final String ALL_PAGE_REQUESTS_PATTERN = "servletFilters.allPageRequestsPattern";

    @Configure(with = "renretia")
    private Config config;

    @Configure(with = "cors")
    private Config corsConfig;

    @Override
    protected void configure() {
        // Patterns are read once, when the module is configured. Later changes to the renretia
        // config do not remap the filters.
        final RequestPathPatterns requestPathPatterns = new RequestPathPatterns(Fig.getInstance(FigUtils.getApplicationLoader()));

        // Binding the same instance that maps the filters means anything injecting
        // RequestPathPatterns sees the patterns the filters were mapped with.
        bind(RequestPathPatterns.class).toInstance(requestPathPatterns);

        install(new ServletModule() {
            @Override
            protected void configureServlets() {
                filter(requestPathPatterns.getAllRequestsPattern()).through(RenretiaContextFilter.class);
                filter(requestPathPatterns.getPageRequestsPattern()).through(RequestPathFilter.class);

                // CORS is on only when the cors config exists and holds at least one value; an
                // empty config registers no CORS filter.
                if (corsConfig != null && corsConfig.values().size() > 0) {
                    Map<String, String> corsParameters = new HashMap<String, String>();

                    logger.info("CORS support enabled");

                    for (Value v : corsConfig.values()) {
                        logger.info("> {}: {}", v.label().trim(), v.as_string().trim());
                        // Labels and values are trimmed before use; two labels that trim to the
                        // same text leave only the later value in the map.
                        corsParameters.put(v.label().trim(), v.as_string().trim());
                    }

                    filter(requestPathPatterns.getAllRequestsPattern()).through(CORSFilter.class, corsParameters);
                } else {
                    logger.info("CORS support disabled");
                }

                // A missing renretia config, a missing key or a false value each leave the trim
                // filter unregistered, so HTML goes out unchanged.
                if (config != null && config.has("ui.trim-white-space") && config.value("ui.trim-white-space").as_boolean()) {
                    filter(requestPathPatterns.getPageRequestsPattern()).through(trimFilter.class);
                    logger.info("Removing whitespace from HTML as per renretia.conf [ui.trim-white-space]");
                } else {
                    logger.info("Not removing whitespace from HTML as per renretia.conf [ui.trim-white-space]");
                }

                // The JAX-RS resources the modules bind are served under the web services path,
                // reading and writing JSON and XML with the application's object mapper.
                bind(JsonProvider.class).in(Singleton.class);
                // Every path under the API URL goes to Jersey, which picks up the resources bound
                // below through the Guice injector.
                serve(WebServicesUtils.API_URL + "/*").with(GuiceContainer.class);
            }
        });

        // Bound here so the injected provider field of RenretiaContextFilter can be satisfied.
        bind(RenretiaContextProvider.class);

        // The core web services: the platforms and the search within a facet.
        bind(PlatformResource.class);
        bind(PlatformGraphResource.class);
        bind(SearchWithinFacetResource.class);

        logger.info("Http Module loaded!");
    }
}
