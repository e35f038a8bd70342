package renretia.search.fusion.util;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.client.CookieStore;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.cookie.DefaultCookieSpec;
import org.apache.solr.client.solrj.ResponseParser;
import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrRequest;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.impl.HttpClientUtil;
import org.apache.solr.client.solrj.impl.HttpSolrClient;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.common.util.NamedList;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.activity.utils.TrackingUtils;
import renretia.fusion.api.session.FusionSession;
import renretia.fusion.api.session.FusionSessionStore;
import renretia.http.model.RenretiaContext;
import renretia.model.Query;
import renretia.model.Response;
import renretia.platform.Platform;

/**
 * Utilities for integrating with Fusion.
 */
public class FusionUtils {

    /**
     * Trace messages in this class include user names, IDs and session IDs.
     */
    private static final Logger logger = LoggerFactory.getLogger(FusionUtils.class);

    // platform parameter naming the query parameter that carries the user ID when impersonating
    private static final String USER_ID_PARAMETER = "user-id";
    private static final String DEFAULT_USER_ID_PARAMETER = "username";

    // The Fusion session cookie of the request under way on this thread, if any: set by the clients
    // addSessionCookie returns, for the time of each of their requests.
    private static final ThreadLocal<Cookie> SESSION_COOKIE = new ThreadLocal<>();

    static {
        // Registered once for all the Solr clients: it adds the cookie of the request under way on
        // its thread, and nothing to any other request.
        HttpClientUtil.addRequestInterceptor((httpRequest, httpContext) -> {
            Cookie cookie = SESSION_COOKIE.get();
            if (cookie != null) {
                // A fresh store per request holds only this cookie, so nothing from
                // earlier requests is sent along.
                CookieStore cookieStore = new BasicCookieStore();
                cookieStore.addCookie(cookie);
                // setHeader replaces any header of the same name already on the
                // request, so the formatted Cookie header wins.
                List<Header> headers = new DefaultCookieSpec().formatCookies(Collections.singletonList(cookie));
                for (Header header : headers) {
                    httpRequest.setHeader(header);
                }
                httpContext.setAttribute(HttpClientContext.COOKIE_STORE, cookieStore);
            }
        });
    }

    /**
     * Adds the Fusion session cookie for the current end-user to the requests sent by the HTTP client.
     *
     * @param solrClient        the Solr/SolrCloud client used to interact with Fusion.
     * @param fusionSessionStore the map that stores all the user Fusion session cookie details.
     * @return the client with the Fusion sessions cookie if found
     */
    public static SolrClient addSessionCookie(Query query, SolrClient solrClient, FusionSessionStore fusionSessionStore) {
        // check for null client
        if (solrClient != null) {
            // Only the user is null-checked; the query must be non-null, and so must
            // fusionSessionStore whenever a user is present.
            if (query.getUser() != null) {
                logger.trace("Checking to see if the end user {} has a Fusion cookie", query.getUser().getName());
                FusionSession fusionSession = fusionSessionStore.get(query.getUser().getId());
                if (fusionSession != null) {
                    Cookie cookie = fusionSession.getCookie();
                    if (cookie != null && solrClient instanceof HttpSolrClient) {
                        // solrClient is shared by all users: the client returned sends each request
                        // through it with this user's cookie, and other requests go without it.
                        HttpSolrClient client = (HttpSolrClient) solrClient;
                        return new HttpSolrClient(new HttpSolrClient.Builder(client.getBaseURL())
                                .withHttpClient(client.getHttpClient()).withResponseParser(client.getParser())) {
                            @Override
                            public NamedList<Object> request(SolrRequest request, ResponseParser processor, String collection) throws SolrServerException, IOException {
                                SESSION_COOKIE.set(cookie);
                                try {
                                    return client.request(request, processor, collection);
                                } finally {
                                    SESSION_COOKIE.remove();
                                }
                            }
                        };
                    }
                }
            } else {
                // This branch runs only when the query has no user; a user without a stored
                // session or cookie gets no trace message.
                logger.trace("No end-user Fusion cookie found.");
            }
        } else {
            logger.error("The Solr client has not been initialised correctly.");
        }
        // Returns null unchanged when given null, so callers still have to check.
        return solrClient;
    }

    /**
     * Passes the end-user's ID through to Fusion as query parameters.
     *
     * @param platform  platform to work out if impersonation is enabled on the Fusion instance
     * @param query     query object
     * @param solrQuery used to generate the request to Fusion
     */
    public static void appendUsernameToQuery(Platform platform, Query query, SolrQuery solrQuery) {
        logger.trace("Impersonate: {} in platform {}",
            platform.getParameterBooleanValue("impersonate"), platform.getClass());
        // As in addSessionCookie, a query without a user passes no user parameters; a user must
        // have a non-null ID.
        if (query.getUser() == null) {
            return;
        }
        String userId = query.getUser().getId();
        if (!userId.isEmpty()) {
            // always pass the userID through with the query under the default parameter
            solrQuery.setParam(DEFAULT_USER_ID_PARAMETER, userId);
            logger.trace("Appending {}={} parameter to the query to Fusion", DEFAULT_USER_ID_PARAMETER, userId);
        }
        // with impersonation the userID is also passed under the configured parameter name
        if (platform.getParameterBooleanValue("impersonate")) {
            // Falls back to "username" when "user-id" is absent or empty, so that parameter is set
            // twice with the same value. With user-id=uid and ID u1, the query gets username=u1
            // and uid=u1.
            String userIdParam = DEFAULT_USER_ID_PARAMETER;
            if (platform.hasParameter(USER_ID_PARAMETER) && !platform.getParameterStringValue(USER_ID_PARAMETER).isEmpty()) {
                userIdParam = platform.getParameterStringValue(USER_ID_PARAMETER);
            }
            // Unlike the default parameter, this one is set even when the ID is empty.
            solrQuery.setParam(userIdParam, userId);
            logger.trace("Appending {}={} parameter to the query to Fusion", userIdParam, userId);
        } else {
            logger.trace("User impersonation is not enabled on Fusion. The userID will not be passed through with the query.");
        }
    }

    // appends the session ID on to the query - this ID can be used to track queries on the Fusion side
    public static void appendSessionIDToQuery(RenretiaContext context, SolrQuery solrQuery) {
        // Nothing is appended when there is no context; a context without a session still sets the
        // parameter with whatever "session" holds.
        if (context != null) {
            String sessionID = (String) context.get("session");
            solrQuery.setParam("session", sessionID);
            logger.trace("Appending {}={} parameter to the query to Fusion", "session", sessionID);
        }
    }

    // adds the query ID returned from Fusion into the response's tracking information
    public static void appendTrackingInformationToResponse(Response renretiaResponse, QueryResponse solrResponse) {
        LinkedHashMap params = null;
        // The header is cast to NamedList below, so any other type there throws
        // ClassCastException.
        Object responseHeader = solrResponse.getResponse().get("responseHeader");
        if (responseHeader != null) {
            NamedList namedList = (NamedList) responseHeader;
            SolrDataMapper mapper = new SolrDataMapper();
            // map the response header to get at the nested params holding the fusionQueryId
            Object paramObj = mapper.map(namedList).get("params");
            // Only a LinkedHashMap counts; any other shape of "params" is ignored and no tracking
            // is added.
            params = (paramObj instanceof LinkedHashMap) ? (LinkedHashMap) paramObj : null;
            if (params != null && params.containsKey("fusionQueryId")) {
                TrackingUtils.addTrackingInformation(renretiaResponse.getFacts(), "fusionQueryId", params.get("fusionQueryId"));
            }
        }
    }
}
