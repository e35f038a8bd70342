/*
 * Sends Solr queries to Fusion by building the request URL from either the query-profile endpoint
 * or the query-pipeline endpoint. The stored Fusion session cookie is attached to each Solr
 * client, and a search is resent when the remote error reports a session timeout. Parameters set
 * in the constructor act as defaults, and a non-blank query-profile parameter switches to the
 * profile endpoint. Configuration reloads arrive on the event bus and reconfigure both builders
 * and the platform itself.
 */
package renretia.search.fusion;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.inject.Inject;

import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.impl.HttpSolrClient;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.common.SolrInputDocument;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.conf.event.FigReloadedEvent;
import renretia.fusion.api.session.FusionSessionStore;
import renretia.license.LicenseRestricted;
import renretia.model.Parameter;
import renretia.model.Parameters;
import renretia.model.Query;
import renretia.model.Response;
import renretia.platform.ContentAdapter;
import renretia.platform.PlatformException;
import renretia.platform.QueryAdapter;
import renretia.platform.ResponseAdapter;
import renretia.search.fusion.util.FusionUtils;
import renretia.search.solr.HttpSolrPlatform;

/**
 * Extension of the {@link HttpSolrPlatform} to allow for the modified request format used when sending queries to
 * Fusion.
 */
public class FusionPlatform extends HttpSolrPlatform {

    public static final String IMPERSONATE = "impersonate";
    public static final String SESSION_IDLE_TIMEOUT_MESSAGE = "session-idle-timeout";
    public static final String SESSION_TIMEOUT_MESSAGE = "session-timeout";

    private static final Logger logger = LoggerFactory.getLogger(FusionPlatform.class);

    private static final String MAX_QUERY_RESEND_ATTEMPTS = "max-query-resend-attempts";

    @Inject
    private QueryPipelineApiRequestBuilder queryPipelineApiRequestBuilder;

    @Inject
    private QueryProfileApiRequestBuilder queryProfileApiRequestBuilder;

    @Inject
    private FusionSessionStore fusionSessionStore;

    @Inject
    public FusionPlatform(@Fusion QueryAdapter<SolrQuery> queryAdapter,
                          @Fusion ResponseAdapter<QueryResponse> responseAdapter,
                          @Fusion ContentAdapter<SolrInputDocument> contentAdapter,
                          EventBus eventBus) {
        super(queryAdapter, responseAdapter, contentAdapter, eventBus, false);

        // Defaults are the "default" pipeline, backwards compatibility on, and one resend attempt;
        // a reloaded configuration can overwrite them.
        setParameter(new Parameter<>("pipeline", "default"));
        setParameter(new Parameter<>("backwardsCompatible", true));
        // With a value of 1, a timed-out search is sent at most twice in total: the first try plus
        // one resend.
        setParameter(new Parameter<>(MAX_QUERY_RESEND_ATTEMPTS, 1));
    }

    @Override
    protected SolrClient getServer(final Query query) throws PlatformException {
        return FusionUtils.addSessionCookie(query, super.getServer(query), fusionSessionStore);
    }

    @Override
    protected String getRequestUrl(final Query query) {
        Parameters parameters = new Parameters();
        // The URL is built from a fresh copy of the platform parameters plus the per-query
        // collection, so the collection is never stored back on the platform.
        parameters.putAll(this);
        parameters.setParameter(new Parameter<>("collection", getCollection(query)));

        try {
            if (useQueryProfile()) {
                return queryProfileApiRequestBuilder.build(parameters);
            } else {
                return queryPipelineApiRequestBuilder.build(parameters);
            }
        } catch (IllegalArgumentException ex) {
            logger.error("Unable to construct a valid URL to the Fusion Query API: {}", ex);
            // The cause is only logged (for example, no collection configured) and null is
            // returned in place of a URL.
            return null;
        }
    }

    @Override
    @LicenseRestricted(capability = "solr")
    public Response search(final Query query) throws PlatformException {

        return search(query, 0);
    }

    private Response search(final Query query, final int resendAttempts) throws PlatformException {

        try {
            return super.search(query);
        } catch (PlatformException ex) {
            // A failure is retried only when its cause is a RemoteSolrException whose message
            // contains either timeout marker, matched case-insensitively; any other failure is
            // rethrown unchanged.
            if (ex.getCause() instanceof HttpSolrClient.RemoteSolrException
                    && ex.getCause().getMessage() != null
                    && (ex.getCause().getMessage().toLowerCase().contains(SESSION_IDLE_TIMEOUT_MESSAGE)
                    || ex.getCause().getMessage().toLowerCase().contains(SESSION_TIMEOUT_MESSAGE))) {
                logger.debug("Fusion session timed out whilst searching");
                int maxNumberResendAttempts = getMaximumNumberOfResendAttempts();
                // resendAttempts starts at 0. With a maximum of 2, calls run with counts 0, 1 and
                // 2, and a timeout at count 2 throws. A maximum of 0 disables resending.
                if(resendAttempts < maxNumberResendAttempts) {
                    logger.debug("Re-submitting query");
                    return search(query, resendAttempts + 1);
                } else {
                    throw new PlatformException(PlatformException.Type.INTERNAL_ERROR, this, ex,
                            "Unable to re-submit query to Fusion after " + maxNumberResendAttempts + " attempts.");
                }
            } else {
                throw ex;
            }
        }
    }

    private int getMaximumNumberOfResendAttempts() {
        try {
            return getParameterIntegerValue(MAX_QUERY_RESEND_ATTEMPTS);
        } catch(NumberFormatException ex) {
            logger.error("The platform config has the parameter {} but its value is not defined. " +
                    "Defaulting to one attempt at re-sending query.", MAX_QUERY_RESEND_ATTEMPTS);
        }
        // Also reached after a NumberFormatException, so an unparsable value behaves like the
        // default of one resend.
        return 1;
    }

    public boolean useQueryProfile() {
        // A whitespace-only value counts as absent, matching the check
        // QueryProfileApiRequestBuilder makes before it builds the profile URL.
        return hasParameter(QueryProfileApiRequestBuilder.PROFILE_FIELD)
                && !getParameterStringValue(QueryProfileApiRequestBuilder.PROFILE_FIELD).trim().isEmpty();
    }

    @Subscribe
    public void configurationChanged(final FigReloadedEvent event) {
        event.getFig().configure(queryPipelineApiRequestBuilder);
        event.getFig().configure(queryProfileApiRequestBuilder);
        // The builders receive the new configuration along with the platform, so URLs built after
        // a reload use the new settings.
        event.getFig().configure(this);
    }
}
