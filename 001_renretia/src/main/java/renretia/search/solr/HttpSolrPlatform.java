/*
 * Provides Solr clients for a platform instance from the URL that its injected builder produces,
 * sharing HTTP clients through a static cache keyed by platform and URL. getServer asks
 * getRequestUrl for the URL, and getSolrClient either returns a cached client or creates and
 * stores one under a lock. URLs that do not start with http or https get a file-based client
 * instead. createHttpSolrClient configures timeouts, compression, redirects, the response parser
 * and optional basic authentication from the platform parameters.
 */
package renretia.search.solr;

import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.HttpException;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrRequest;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.impl.HttpSolrClient;
import org.apache.solr.client.solrj.impl.XMLResponseParser;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.common.SolrInputDocument;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.crypto.ConfigurationEncryptor;
import renretia.http.ResourceUrlBuilder;
import renretia.model.Parameter;
import renretia.model.Query;
import renretia.platform.ContentAdapter;
import renretia.platform.PlatformException;
import renretia.platform.QueryAdapter;
import renretia.platform.ResponseAdapter;
import renretia.search.solr.util.query.SolrFileClient;
import renretia.ui.jsp.util.http.PreemptiveAuthInterceptor;

@SuppressWarnings(value = {"UnusedDeclaration"})
public class HttpSolrPlatform extends SolrPlatform {

    private static final Logger logger = LoggerFactory.getLogger(HttpSolrPlatform.class);

    // Static, so clients are shared by every platform instance in the JVM, with each entry bound
    // to one platform and URL pair.
    private static final Map<CacheKey, HttpSolrClient> clients = new ConcurrentHashMap<>();

    // This single lock serialises client creation across all instances, so the same key never gets
    // two clients.
    private static final Object lock = new Object();

    private static final int DEFAULT_PORT = 8983;

    private static final String DEFAULT_PROTOCOL = "http";

    @Inject
    private ConfigurationEncryptor configurationEncryptor;

    @Inject @SuppressWarnings("ClassReferencesSubclass")
    @Solr
    private ResourceUrlBuilder urlBuilder;

    @Inject
    public HttpSolrPlatform(@Solr QueryAdapter<SolrQuery> queryAdapter,
                            @Solr ResponseAdapter<QueryResponse> responseAdapter,
                            @Solr ContentAdapter<SolrInputDocument> contentAdapter,
                            EventBus eventBus) {
        this(queryAdapter, responseAdapter, contentAdapter, eventBus, true);
    }

    // Subclasses can pass false to skip the default protocol "http" and port 8983 parameters.
    protected HttpSolrPlatform(QueryAdapter<SolrQuery> queryAdapter, ResponseAdapter<QueryResponse> responseAdapter, ContentAdapter<SolrInputDocument> contentAdapter, EventBus eventBus, boolean setDefaultParameters) {
        super(queryAdapter, responseAdapter, contentAdapter, eventBus);
        if (setDefaultParameters) {
            setParameter(new Parameter<>("protocol", DEFAULT_PROTOCOL));
            setParameter(new Parameter<>("port", DEFAULT_PORT));
        }
    }

    @Override
    protected SolrClient getServer(Query query) throws PlatformException {
        String url = getRequestUrl(query);
        logger.debug("Returning HTTP client for {}", url);
        return getSolrClient(url);
    }


	private SolrClient getSolrClient(String url) {
		CacheKey key = new CacheKey(this, url);
		HttpSolrClient server = clients.get(key);
		
		// Checked twice: first without the lock for speed, then again inside it, because another
		// thread may have stored the client in the meantime.
		if(server == null && url != null) {
			synchronized (lock) {
				if(!clients.containsKey(key)) {
	            	// Check if the url is a valid URL (starting with http:// or https://)
	            	if (!url.toLowerCase().matches("(http|https)://.*")) {
	            		// Non-HTTP URLs get a new file client on every call, and it is never
	            		// cached.
	            		return new SolrFileClient(url);
	            	}
					server = createHttpSolrClient(url);
			        clients.put(key, server);
				}
				else {
					server = clients.get(key);
				}
			}
		}
		else if(url == null) {
			// With no URL the method logs an error and returns null.
			logger.error("No URL defined for the platform. Check configuration.");
		}
		return server;
	}

    protected String getRequestUrl(Query query) {
        return urlBuilder.build(this);
    }

    private HttpSolrClient createHttpSolrClient(String url) {
        try {
            preConfigureServer();
            URL baseSolrUrl = new URL(url);

            // The URL string is parsed into a java.net.URL first, so a malformed URL turns into a
            // configuration error instead of a failure at request time.
            HttpSolrClient.Builder serverBuilder = new HttpSolrClient.Builder(baseSolrUrl.toString());
            // Run on each request of this client only, in order.
            List<HttpRequestInterceptor> interceptors = new ArrayList<>();
            // The subclass reads the interceptors list when each request is built. Credentials
            // added to the list further down still apply, even though they are added after
            // construction. The single timeOut parameter sets both the socket and the connection
            // timeout.
            HttpSolrClient server = new HttpSolrClient(serverBuilder
                    .allowCompression(true)
                    .withSocketTimeout(getParameterIntegerValue("timeOut"))
                    .withConnectionTimeout(getParameterIntegerValue("timeOut"))) {
                @Override
                protected HttpRequestBase createMethod(SolrRequest request, String collection) throws IOException, SolrServerException {
                    HttpRequestBase method = super.createMethod(request, collection);
                    for (HttpRequestInterceptor interceptor : interceptors) {
                        try {
                            // Each interceptor gets a fresh context, and an HttpException is
                            // wrapped so that the failure surfaces as a Solr error.
                            interceptor.process(method, HttpClientContext.create());
                        } catch (HttpException ex) {
                            throw new SolrServerException(ex);
                        }
                    }
                    return method;
                }
            };

            // Redirects are not followed, so a redirecting server shows up as a failed request and
            // not as a silent hop.
            server.setFollowRedirects(false);

            // backwardsCompatible switches responses to XML parsing.
            if (getParameterBooleanValue("backwardsCompatible"))
                server.setParser(new XMLResponseParser());


            // Basic auth applies only when both userName and password are set. The stored password
            // is decrypted here, and the credentials go with the requests of this client only.
            if(hasParameter("userName") && hasParameter("password")) {
                String userName = getParameterStringValue("userName");
                String password = configurationEncryptor.decrypt(getParameterStringValue("password"));
                logger.debug("Using basic HTTP authentication for Solr server {}", server.toString());
                interceptors.add(new PreemptiveAuthInterceptor(userName, password));
            }
            
            return server;

        } catch (MalformedURLException ex) {
            logger.error("The base Solr URL {} is malformed", url);
            // The failure is logged and rethrown as an invalid-configuration error.
            throw new PlatformException(PlatformException.Type.INVALID_CONFIGURATION, this, ex);
        }
    }


    // Two keys are equal when their platforms are equal and their URLs are equal, with nulls
    // allowed for both, so one platform at two URLs holds two clients.
    static class CacheKey {
        private HttpSolrPlatform platform;
        private String url;

        public CacheKey(HttpSolrPlatform platform, String url) {
            this.platform = platform;
            this.url = url;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            CacheKey cacheKey = (CacheKey) o;

            if (platform != null ? !platform.equals(cacheKey.platform) : cacheKey.platform != null) return false;
            return url != null ? url.equals(cacheKey.url) : cacheKey.url == null;

        }

        @Override
        public int hashCode() {
            // Combines both hashes the usual 31-multiplier way: platform hash 2 and URL hash 5
            // give 31*2+5 = 67, and a null part counts as 0.
            int result = platform != null ? platform.hashCode() : 0;
            result = 31 * result + (url != null ? url.hashCode() : 0);
            return result;
        }
    }
}
