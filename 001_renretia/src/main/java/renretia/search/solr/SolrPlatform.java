/*
 * Runs searches, suggestions, term lookups, indexing, partial updates and deletes against Solr
 * through SolrJ, and leaves the choice of client to subclasses through getServer(Query). A search
 * is mapped by queryAdapter into a SolrQuery, sent with the configured HTTP method, and the
 * QueryResponse is passed to responseAdapter, which fills a Response. Content goes through
 * contentAdapter into SolrInputDocument batches. The constructor seeds default parameters that the
 * adapters and the commit step read later, so setParameter calls made after construction override
 * them. Each write ends with commit, which commits only when autoCommit is true, and SolrJ
 * failures are turned into PlatformException types.
 */
package renretia.search.solr;

import com.google.common.eventbus.EventBus;

import java.io.IOException;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.http.auth.AuthSchemeProvider;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.config.Lookup;
import org.apache.http.cookie.CookieSpecProvider;
import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrRequest;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.impl.HttpClientUtil;
import org.apache.solr.client.solrj.impl.HttpSolrClient;
import org.apache.solr.client.solrj.impl.Krb5HttpClientBuilder;
import org.apache.solr.client.solrj.impl.SolrHttpClientContextBuilder;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.client.solrj.response.SuggesterResponse;
import org.apache.solr.client.solrj.response.TermsResponse;
import org.apache.solr.common.SolrInputDocument;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.license.LicenseRestricted;
import renretia.model.Content;
import renretia.model.Parameter;
import renretia.model.Query;
import renretia.model.Response;
import renretia.platform.AbstractPlatform;
import renretia.platform.ContentAdapter;
import renretia.platform.PlatformException;
import renretia.platform.QueryAdapter;
import renretia.platform.ResponseAdapter;

/**
 * Subclasses supply only getServer(Query). Every operation here is built on that one method, so
 * the client it returns decides which Solr endpoint a search, write or delete reaches.
 */
public abstract class SolrPlatform extends AbstractPlatform {

    private static final Logger logger = LoggerFactory.getLogger(SolrPlatform.class);

    /**
     * Parameter names read from the platform configuration. SolrQueryAdapter reads
     * REQUEST_HANDLER, STRATEGY, BACKWARDS_COMPATIBLE, GROUP_FIELD and HIGHLIGHT when it maps a
     * query.
     */
    public static final String REQUEST_HANDLER = "requestHandler";
    public static final String TIME_OUT = "timeOut";
    public static final String STRATEGY = "strategy";
    public static final String STRATEGY_COMBINE = "combine";
    public static final String IGNORE_APPLIED_FILTERS = "ignoreAppliedFilters";
    public static final String BACKWARDS_COMPATIBLE = "backwardsCompatible";
    public static final String GROUP_FIELD = "groupField";
    public static final String REQUEST_METHOD = "requestMethod";
    public static final String HIGHLIGHT = "highlight";
    public static final String USER_NAME = "userName";
    public static final String PASSWORD = "password";
    /**
     * Auto-commit and the Kerberos keys are read only by this class's commit and Kerberos methods.
     */
    private static final String AUTO_COMMIT = "autoCommit";
    private static final String KERBEROS_ENABLED = "kerberos-enabled";
    private static final String KERBEROS_LOGIN_CONFIG = "kerberos-login-config";
    protected static final String KERBEROS_JAAS_CONTEXT_KEY = "kerberos-jaas-context-key";
    /**
     * JAAS context name used when the context-key parameter is empty.
     */
    protected static final String KERBEROS_JAAS_CONTEXT_KEY_DEFAULT = "Client";
    /**
     * Handlers used by suggest and terms only when the mapped query has no request handler of its
     * own.
     */
    private static final String DEFAULT_SUGGEST_REQUEST_HANDLER = "/suggest";
    private static final String DEFAULT_TERMS_REQUEST_HANDLER = "/terms";

    /**
     * Formatter for date values sent to Solr; dateFormat returns this same instance to every
     * caller.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

    public static SimpleDateFormat dateFormat() {
        return DATE_FORMAT;
    }

    /**
     * Set once by the constructor. search, suggest, terms, queryUrl and sendQuery all map through
     * queryAdapter, so the same Query gives the same SolrQuery on every path.
     */
    protected QueryAdapter<SolrQuery> queryAdapter;
    protected ResponseAdapter<QueryResponse> responseAdapter;
    protected ContentAdapter<SolrInputDocument> contentAdapter;

    /**
     * Registers defaults: results are identified by the id field, and the request handler is an
     * empty string, which SolrQueryAdapter skips because it checks for length above zero. The
     * timeout is 5000, the strategy has no value, and applied filters are not ignored.
     * Backwards-compatible filter syntax is off, while highlighting and auto-commit are on.
     */
    public SolrPlatform(QueryAdapter<SolrQuery> queryAdapter, ResponseAdapter<QueryResponse> responseAdapter, ContentAdapter<SolrInputDocument> contentAdapter, EventBus eventBus) {

        super(eventBus);

        this.queryAdapter = queryAdapter;
        this.responseAdapter = responseAdapter;
        this.contentAdapter = contentAdapter;

        setParameter(new Parameter<>("resultIDField", "id"));
        setParameter(new Parameter<>(REQUEST_HANDLER, ""));
        setParameter(new Parameter<>(TIME_OUT, 5000));
        setParameter(new Parameter<>(STRATEGY));
        setParameter(new Parameter<>(IGNORE_APPLIED_FILTERS, false));
        setParameter(new Parameter<>(BACKWARDS_COMPATIBLE, false));
        setParameter(new Parameter<>(HIGHLIGHT, true));
        setParameter(new Parameter<>(AUTO_COMMIT, true));

    }

    /**
     * Only queries with non-empty text reach Solr, or any query when a defaultQuery parameter
     * exists. Otherwise an empty Response goes straight to validate with no suggestion.
     */
    @Override
    @LicenseRestricted(capability = "solr")
    public Response search(Query query) throws PlatformException {

        Response response = new Response();

        String suggestion = null;

        if (query.getValue().getActualAsString().length() > 0 || hasParameter("defaultQuery")) {

            // Mapping happens outside the try, so a failure inside queryAdapter propagates as
            // thrown rather than being turned into a PlatformException.
            SolrQuery solrQuery = queryAdapter.map(this, query);

            try {

                long startTime = System.currentTimeMillis();
                QueryResponse engineResponse = getServer(query).query(solrQuery, getRequestMethod());

                // A spell-check collation becomes the suggestion only when autoCorrect is on and
                // Solr found no results. For example, 0 hits with a collation sets the suggestion,
                // while 3 hits leaves it null. The null checks cover responses that carry no
                // results or no spell-check section.
                if (getParameterBooleanValue("autoCorrect") && engineResponse != null && engineResponse.getResults() != null && engineResponse.getResults().getNumFound() < 1 && engineResponse.getSpellCheckResponse() != null && engineResponse.getSpellCheckResponse().getCollatedResult() != null) {
                    suggestion = engineResponse.getSpellCheckResponse().getCollatedResult();
                }

                if (logger.isDebugEnabled()) {
                    logger.debug("Searching Solr with {} took {} ms", solrQuery, System.currentTimeMillis() - startTime);
                }

                // responseAdapter fills response in place, so validate below sees the mapped
                // results.
                responseAdapter.map(this, query, response, engineResponse);

            } catch (CloneNotSupportedException cnse) {

                logger.debug("Error when searching Solr with {}", solrQuery);
                // A CloneNotSupportedException is reported as an internal error, not as a bad
                // query.
                throw new PlatformException(PlatformException.Type.INTERNAL_ERROR, this, cnse);

            } catch (SolrServerException e) {

                logger.debug("Error when searching Solr with {}", solrQuery);
                // A refused connection wrapped in a SolrServerException means Solr is unreachable,
                // so its cause is reported as PLATFORM_NOT_RESPONDING. Any other server exception
                // is attributed to the query.
                if (e.getCause() instanceof ConnectException) {
                    throw new PlatformException(PlatformException.Type.PLATFORM_NOT_RESPONDING, this, e.getCause());
                } else {
                    throw new PlatformException(PlatformException.Type.INVALID_QUERY, this, e);
                }

            } catch (Exception e) {

                logger.debug("Error when searching Solr with {}", solrQuery);
                // Any other failure from getServer, the query call or responseAdapter becomes
                // INTERNAL_ERROR.
                throw new PlatformException(PlatformException.Type.INTERNAL_ERROR, this, e);

            }

        }
        return validate(query, response, suggestion);
    }

    @Override
    @LicenseRestricted(capability = "solr")
    public void store(Content... items) throws PlatformException {

        // prepareForStoring runs before a client is fetched. The whole item array is mapped into
        // one batch, sent with one add and committed once.
        prepareForStoring();

        try {

            SolrClient server = getServer();
            server.add(contentAdapter.mapBatch(this, items));
            commit(server);

        } catch (SolrServerException e) {

            throw new PlatformException(PlatformException.Type.INTERNAL_ERROR, this, e);

        } catch (MalformedURLException e) {

            // MalformedURLException is a subclass of IOException, so it must be caught before
            // IOException to be reported as a configuration error.
            throw new PlatformException(PlatformException.Type.INVALID_CONFIGURATION, this, e);

        } catch (IOException e) {

            // Other I/O failures mean Solr could not be reached, and they are reported with their
            // cause.
            throw new PlatformException(PlatformException.Type.PLATFORM_NOT_RESPONDING, this, e.getCause());

        }

    }

    @Override
    @LicenseRestricted(capability = "solr")
    public void update(Content... items) throws PlatformException {

        prepareForStoring();

        try {

            SolrClient server = getServer();
            // Partial updates need SolrContentAdapter's mapBatch overload that takes a value
            // wrapper, so a configured adapter of another type is replaced here by a new
            // SolrContentAdapter.
            SolrContentAdapter solrContentAdapter = contentAdapter instanceof SolrContentAdapter ?
                    (SolrContentAdapter) contentAdapter : new SolrContentAdapter();

            // The wrapper turns a value into a single-entry map under the key set, which is Solr's
            // atomic-update form, so a field is replaced in the stored document. For example, a
            // value New becomes {set=New}.
            server.add(solrContentAdapter.mapBatch(this, value -> {

                    Map<String, Object> fieldModifier = new HashMap<>(1);
                    fieldModifier.put("set", value);
                    return fieldModifier;

                }, items
            ));

            commit(server);

        } catch (SolrServerException e) {

            throw new PlatformException(PlatformException.Type.INTERNAL_ERROR, this, e);

        } catch (MalformedURLException e) {

            throw new PlatformException(PlatformException.Type.INVALID_CONFIGURATION, this, e);

        } catch (IOException e) {

            throw new PlatformException(PlatformException.Type.PLATFORM_NOT_RESPONDING, this, e.getCause());

        }

    }

    @Override
    @LicenseRestricted(capability = "solr")
    public void delete(Query query) throws PlatformException {

        try {

            // Deletes everything that matches the query text combined with all of its filters, as
            // one string. For example, text a with one include filter gives +(a) followed by that
            // filter as a required clause.
            SolrClient server = getServer(query);
            server.deleteByQuery(SolrQueryAdapter.getMergedQueryAndFilterString(query, this));
            // The delete becomes visible only after commit, which is skipped when autoCommit is
            // false.
            commit(server);

        } catch (SolrServerException e) {

            throw new PlatformException(PlatformException.Type.INTERNAL_ERROR, this, e);

        } catch (MalformedURLException e) {

            throw new PlatformException(PlatformException.Type.INVALID_CONFIGURATION, this, e);

        } catch (IOException e) {

            throw new PlatformException(PlatformException.Type.PLATFORM_NOT_RESPONDING, this, e.getCause());

        }

    }

    /**
     * Returns a Kerberos-configured HttpClient when isKerberosEnabled holds, and empty otherwise.
     * The steps set JVM-wide system properties and the static HttpClientUtil builder and request
     * context, so they affect every Solr client created afterwards in the process, not only this
     * platform's.
     */
    protected Optional<HttpClient> preConfigureServer() {

        if (isKerberosEnabled()) {

            logger.debug("Kerberos authentication requested to access Solr");

            logger.debug("Kerberos authetication will use the jaas client config file: {}",
                    getParameterStringValue(KERBEROS_LOGIN_CONFIG));
            String kbClientContextKey = getKerberosClientContextKey();

            System.setProperty("solr.kerberos.jaas.appname", kbClientContextKey);
            logger.debug("Solr Kerberos client context key {}", kbClientContextKey);

            System.setProperty("java.security.auth.login.config",
                    getParameterStringValue(KERBEROS_LOGIN_CONFIG));

            HttpClientUtil.setHttpClientBuilder(new Krb5HttpClientBuilder()
                    .getHttpClientBuilder(Optional.empty()));

            SolrHttpClientContextBuilder contextBuilder = new SolrHttpClientContextBuilder();
            // Each provider looks up HttpClientUtil's builder at call time, not once here. It
            // therefore uses the Kerberos builder installed just above for auth schemes, cookie
            // specs and credentials.
            contextBuilder.setAuthSchemeRegistryProvider(
                    new SolrHttpClientContextBuilder.AuthSchemeRegistryProvider() {

                        @Override
                        public Lookup<AuthSchemeProvider> getAuthSchemeRegistry() {
                            return HttpClientUtil.getHttpClientBuilder().getAuthSchemeRegistryProvider()
                                    .getAuthSchemeRegistry();
                        }
                    });
            contextBuilder.setCookieSpecRegistryProvider(
                    new SolrHttpClientContextBuilder.CookieSpecRegistryProvider() {
                        @Override
                        public Lookup<CookieSpecProvider> getCookieSpecRegistry() {
                            return HttpClientUtil.getHttpClientBuilder().getCookieSpecRegistryProvider()
                                    .getCookieSpecRegistry();
                        }
                    });
            contextBuilder.setDefaultCredentialsProvider(
                    new SolrHttpClientContextBuilder.CredentialsProviderProvider() {
                        @Override
                        public CredentialsProvider getCredentialsProvider() {
                            return HttpClientUtil.getHttpClientBuilder().getCredentialsProviderProvider()
                                    .getCredentialsProvider();
                        }
                    });

            HttpClientUtil.setHttpClientRequestContextBuilder(contextBuilder);

            // The client is created after the builder and the context builder are installed, so it
            // picks up the Kerberos setup.
            return Optional.of(HttpClientUtil.createClient(null));
        } else {
            return Optional.empty();
        }

    }

    /**
     * Kerberos needs both the enabled flag set to true and a non-empty login-config path; without
     * either, preConfigureServer returns empty.
     */
    protected boolean isKerberosEnabled() {
        return hasParameter(KERBEROS_ENABLED) && getParameterBooleanValue(KERBEROS_ENABLED) && hasParameter
                (KERBEROS_LOGIN_CONFIG) && !getParameterStringValue(KERBEROS_LOGIN_CONFIG).isEmpty();
    }

    /**
     * An empty context-key parameter falls back to the default context name Client.
     */
    protected String getKerberosClientContextKey() {
        return !getParameterStringValue(KERBEROS_JAAS_CONTEXT_KEY).isEmpty() ? getParameterStringValue
                (KERBEROS_JAAS_CONTEXT_KEY) : KERBEROS_JAAS_CONTEXT_KEY_DEFAULT;
    }

    protected abstract SolrClient getServer(Query query) throws PlatformException;

    /**
     * Write paths pass an empty Query, so a subclass picks a client without any query-specific
     * routing.
     */
    protected SolrClient getServer() throws PlatformException {
        return getServer(new Query());
    }

    /**
     * The requestMethod parameter is used only when its value is a String. Enum.valueOf needs an
     * exact constant name such as GET or POST and throws IllegalArgumentException for others such
     * as post. When the parameter is missing or not a String, the method is GET.
     */
    protected SolrRequest.METHOD getRequestMethod() {
        if (hasParameter(REQUEST_METHOD) &&
                getParameterValue(REQUEST_METHOD) != null &&
                getParameterValue(REQUEST_METHOD) instanceof String
                ) {
            return SolrRequest.METHOD.valueOf((String) getParameterValue(REQUEST_METHOD));
        } else {
            return SolrRequest.METHOD.GET;
        }
    }

    /**
     * Uses the same text-or-defaultQuery gate as search. Failures are swallowed in sendQuery, so a
     * Solr error, a missing suggester section and an empty query all return the empty map.
     */
    public Map<String, List<String>> suggest(Query query) {

        if (query.getValue().getActualAsString().length() > 0 || hasParameter("defaultQuery")) {

            QueryResponse engineResponse = sendQuery(query, DEFAULT_SUGGEST_REQUEST_HANDLER);

            if (engineResponse != null) {

                SuggesterResponse suggesterResponse = engineResponse.getSuggesterResponse();

                if (suggesterResponse != null) {

                    logger.trace("Received {} suggestions for query {}",
                            suggesterResponse.getSuggestedTerms().size(), query.getValue());

                    return suggesterResponse.getSuggestedTerms();

                }

            }

        } else {
            logger.trace("No query passed to Solr suggestions service - returning empty list");
        }

        return Collections.EMPTY_MAP;

    }

    /**
     * Builds the full request URL that search would send, for display or logging. Only an
     * HttpSolrClient exposes a base URL, so other client types return null, as does a URL that
     * fails to parse.
     */
    public String queryUrl(Query query){

        SolrQuery solrQuery = queryAdapter.map(this, query);

        String baseUrl = "";

        SolrClient server = getServer(query);

        if (server instanceof HttpSolrClient){
            baseUrl =((HttpSolrClient)server).getBaseURL();
        }

        if (!baseUrl.isEmpty()){

            try {

                // The result is the base URL, then the handler path, then toQueryString, which
                // starts with the question mark and encoded parameters.
                String queryUrl = baseUrl + solrQuery.getRequestHandler() + solrQuery.toQueryString();
                logger.debug("Solr query URL: {}", queryUrl);
                return new URL(queryUrl).toString();

            } catch (MalformedURLException ex) {
                logger.error("The URL {} is malformed.", ex.getMessage());
            }

        }
        return null;

    }

    /**
     * Flattens each field's TermsResponse.Term list into plain term strings, keyed by field name
     * and in Solr's order, dropping the frequencies. The gate and the failure handling match
     * suggest.
     */
    public Map<String, List<String>> terms(Query query) {

        if (query.getValue().getActualAsString().length() > 0 || hasParameter("defaultQuery")) {

            QueryResponse engineResponse = sendQuery(query, DEFAULT_TERMS_REQUEST_HANDLER);

            if (engineResponse != null) {

                TermsResponse termsResponse = engineResponse.getTermsResponse();

                if (termsResponse != null) {

                    Map<String, List<String>> suggestions = new HashMap<>();
                    Map<String, List<TermsResponse.Term>> termMap = termsResponse.getTermMap();

                    termMap.entrySet().forEach(entry -> {

                        List<String> list = entry.getValue().stream()
                                .map(TermsResponse.Term::getTerm)
                                .collect(Collectors.toList());

                        suggestions.put(entry.getKey(), list);

                    });

                    logger.trace("Received {} terms for query {}", suggestions.size(), query.getValue());

                    return suggestions;
                }


            }


        } else {

            logger.trace("No query passed to Solr terms service - returning empty list");

        }

        return Collections.EMPTY_MAP;

    }

    /**
     * Shared by suggest and terms. The given handler is used only when neither the platform's
     * requestHandler nor the query's view set one. Every exception is logged and turned into a
     * null return, so callers see a failure only as a null response.
     */
    private QueryResponse sendQuery(Query query, String defaultRequestHandler) {

        SolrQuery solrQuery = queryAdapter.map(this, query);

        if (solrQuery.getRequestHandler() == null || solrQuery.getRequestHandler().isEmpty()) {
            logger.debug("Request handler undefined. Setting to {}", defaultRequestHandler);
            solrQuery.setRequestHandler(defaultRequestHandler);
        }

        QueryResponse response = null;

        try {

            response = getServer(query).query(solrQuery, getRequestMethod());

        } catch (Exception ex) {
            logger.error("Error encountered whilst parsing terms: {}", ex.getMessage(), ex);
        }

        return response;

    }

    /**
     * With autoCommit off, documents are sent but not committed here, and when they become visible
     * depends on the server's own commit settings.
     */
    protected void commit(SolrClient server) throws SolrServerException, IOException {

        boolean autoCommit = getParameterBooleanValue(AUTO_COMMIT);

        logger.trace("Using Solr auto-commit: {}", autoCommit);

        if (autoCommit) {
            server.commit();
        }

    }

}
