/*
 * Shared setup for the Solr tests. injector() starts the application once per run and registers
 * that injector with the application singleton again on every call. platform() fetches a
 * configured platform through it and points the platform at one collection on the Solr server.
 * query() builds a query from text and filters. Callers that need the application instance should
 * go through injector() or platform() first.
 */
package renretia.search.solr;

import com.google.inject.Injector;

import renretia.RenreTiaApplication;
import renretia.TestStart;
import renretia.conf.ConfiguredPlatformProvider;
import renretia.model.Filter;
import renretia.model.Query;
import renretia.platform.Platform;

/**
 * Starts the program behind the licence once per test run (and hands its injector to the
 * application again on each use) and hands out the configured platforms
 * of conf/platforms, pointed at the Solr server of the system property solr.url, and the tests'
 * queries.
 */
public class SolrTestPlatforms {

    /**
     * Read once when the class loads; the solr.url system property replaces the local default.
     */
    public static final String SOLR_URL = System.getProperty("solr.url", "http://127.0.0.1:8983/solr");

    private static Injector injector;

    /**
     * Synchronized so that tests running in parallel start the application only once and share one
     * injector.
     */
    public static synchronized Injector injector() {
        if (injector == null) {
            injector = TestStart.start(null);
        }
        // Another test may have started the application with another injector since.
        RenreTiaApplication.getInstance().setInjector(injector);
        return injector;
    }

    /**
     * @param id the configuration id, e.g. "platforms.solr"
     */
    public static Platform platform(String id) {
        Platform platform = injector().getInstance(ConfiguredPlatformProvider.class).get(id);
        // The collection comes from the platform's own "collection" parameter, so a collection of
        // renretia gives SOLR_URL followed by "/renretia".
        platform.setParameterValue("url", SOLR_URL + "/" + platform.getParameterStringValue("collection"));
        return platform;
    }

    /**
     * An empty filters array leaves the query without filters.
     */
    public static Query query(String text, Filter... filters) {
        Query query = new Query();
        query.setValue(text);
        for (Filter filter : filters) {
            query.addFilter(filter);
        }
        return query;
    }
}
