/*
 * Guice singleton that looks up QuerySuggestionService instances from configuration by handing the
 * service type to AbstractConfigurationProvider, which does the lookup.
 */
package renretia.search.service;

import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.Singleton;

import renretia.conf.AbstractConfigurationProvider;
import renretia.fig.Fig;

/**
 * Hands out query suggestion services by id. The configuration node named, e.g. "services.suggest"
 * for conf/services/suggest.conf, names the service class in its "name" key, and its other values
 * become parameters.
 */
@Singleton
public class ConfiguredQuerySuggestionServiceProvider extends AbstractConfigurationProvider<QuerySuggestionService> {

    /**
     * The injector and the configuration are passed on to the base class, together with the
     * QuerySuggestionService type it is to provide.
     */
    @Inject
    public ConfiguredQuerySuggestionServiceProvider(Injector injector, Fig fig) {
        super(injector, fig, QuerySuggestionService.class);
    }
}
