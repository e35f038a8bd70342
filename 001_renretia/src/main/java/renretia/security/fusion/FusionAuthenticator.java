/*
 * Creates Fusion sessions by posting JSON credentials to a session endpoint and turning the
 * cookies in the response into a FusionSession. A single lazily created instance is configured
 * from security/fusion on first use, and again whenever it receives a FigReloadedEvent. With
 * session-host set, configure builds a fixed URL from the host and realm. Without it, configure
 * keeps every config value as Parameters, and the first createSession call builds the URL through
 * SessionsApiRequestBuilder. url and params are static, so every caller shares them.
 */
package renretia.security.fusion;

import com.google.common.eventbus.Subscribe;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.RenreTiaApplication;
import renretia.conf.event.FigReloadedEvent;
import renretia.fig.Config;
import renretia.fig.Fig;
import renretia.fusion.api.session.FusionSession;
import renretia.fusion.api.session.FusionSessionUtils;
import renretia.http.util.HttpClientFactory;
import renretia.model.Parameters;
import renretia.util.FigUtils;

public class FusionAuthenticator {

    private static final Logger logger = LoggerFactory.getLogger(FusionAuthenticator.class);
    private static final String FUSION_SESSION_ENDPOINT = "/api/session?realmName=";
    public static final String FUSION_SESSION_HOST = "session-host";
    public static final String FUSION_SESSION_REALM_NAME = "realm-name";

    /**
     * Set only when session-host is absent, and holds every value under security/fusion by label
     * for SessionsApiRequestBuilder.
     */
    private static Parameters params;

    /**
     * Shared by all callers; cleared at the start of each configure, then filled either there from
     * the host or lazily in createSession.
     */
    private static String url;
    private static FusionAuthenticator instance;

    /**
     * Synchronized so concurrent first calls create and configure only one instance.
     */
    static synchronized FusionAuthenticator getInstance() {
        if (instance == null) {
            instance = new FusionAuthenticator();

            Fig fig = Fig.getInstance(FigUtils.getApplicationLoader());
            configure(fig);
        }
        return instance;
    }

    private FusionAuthenticator() {
    }

    private static void configure(Fig fig) {
        Config config = fig.get("security", "fusion");

        // Cleared so that a reload without session-host makes createSession build the URL again
        // from params.
        url = null;

        if (config != null) {
            if (config.has(FUSION_SESSION_HOST)) {
                String host = config.value(FUSION_SESSION_HOST).as_string();
                if (config.has(FUSION_SESSION_REALM_NAME)) {
                    String realmName = config.value(FUSION_SESSION_REALM_NAME).as_string();
                    // E.g. host value HOST with realm "ldap" gives
                    // HOST/api/session?realmName=ldap.
                    url = config.value(FUSION_SESSION_HOST).as_string() + FUSION_SESSION_ENDPOINT + realmName;
                    logger.trace("Building Fusion authenticator for host {} using realm {}", host, realmName);
                } else {
                    // Default to native realm
                    url = config.value(FUSION_SESSION_HOST).as_string() + FUSION_SESSION_ENDPOINT + "native";
                    logger.trace("Building Fusion authenticator for host {} using native realm.", host);
                }
            } else {
                // Reached only when session-host is missing; every config value is copied so the
                // request builder can pick its own fields.
                params = new Parameters();
                config.values().forEach(v -> params.setParameterValue(v.label(), v.as_string()));
            }
        } else {
            logger.error("Fusion security provider configuration not found. Check if config at security/fusion.conf exists.");
        }
    }

    FusionSession createSession(String username, String password) {
        FusionSession session = null;

        // The built URL is cached in url, so the builder runs at most once between configure
        // calls.
        if (params != null && (url == null || url.isEmpty())) {
            url = RenreTiaApplication.getInstance().getInjector().getInstance(SessionsApiRequestBuilder.class).build(params);
        }

        try {
            final URL fusionURL = new URL(url);
            final HttpPost httpPost = new HttpPost(fusionURL.toString());

            // Both values are escaped before being placed in quotes, e.g. a password a"b is sent
            // as a\"b.
            String jsonString = "{\"username\":\"" + escapeJson(username) + "\", \"password\":\"" + escapeJson(password) + "\"}";

            httpPost.setEntity(new StringEntity(jsonString, ContentType.create("application/json", StandardCharsets.UTF_8)));

            final HttpClientContext httpContext = HttpClientContext.create();
            // A fresh cookie store per call means the session built below holds only cookies set
            // by this response.
            httpContext.setCookieStore(new BasicCookieStore());
            // try-with-resources closes the client after this single request.
            try (CloseableHttpClient client = getClient()) {
                final HttpResponse tokenResponse = client.execute(httpPost, httpContext);

                // Only 201 Created counts as success; any other status is logged and leaves
                // session null, which the provider treats as a failed login.
                if (tokenResponse.getStatusLine().getStatusCode() != HttpStatus.SC_CREATED) {
                    logger.warn("Fusion authentication request to {} received {} status code with reason phrase: {}", url, tokenResponse.getStatusLine().getStatusCode(), tokenResponse.getStatusLine().getReasonPhrase());
                    if (logger.isDebugEnabled()) {
                        logger.debug("Response from server: {}", IOUtils.toString(tokenResponse.getEntity().getContent()));
                    }
                } else {
                    logger.trace("A secure session has been created for user {}", username);

                    final List<Cookie> cookies = httpContext.getCookieStore().getCookies();
                    session = FusionSessionUtils.fromCookies(username, cookies);
                }
            }

        } catch (IOException e) {
            // I/O failures are logged with the URL and also yield null rather than propagating.
            logger.error("Unable to create Fusion session for user {} at: {}", username, url, e);
        }

        return session;
    }

    // Escapes a value for use inside a JSON string literal
    private static String escapeJson(String value) {
        // Null in gives null out.
        if (value == null) {
            return null;
        }
        StringBuilder escaped = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            if (c == '"' || c == '\\') {
                escaped.append('\\').append(c);
            } else if (c < 0x20) {
                escaped.append(String.format("\\u%04x", (int) c));
            } else {
                escaped.append(c);
            }
        }
        return escaped.toString();
    }

    private CloseableHttpClient getClient() {
        return HttpClientFactory.get();
    }

    /**
     * Called only after FusionSessionModule registers this instance on the event bus; it rebuilds
     * url and params from the reloaded config.
     */
    @Subscribe
    public void configurationChanged(FigReloadedEvent event) {
        logger.debug("Fig hierarchy reloaded - resetting Fusion security provider settings");
        configure(event.getFig());
    }

}
