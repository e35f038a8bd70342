/*
 * Finds the current user's cached Fusion session and either wraps its cookie in an HTTP client
 * context or returns the cookie itself. It also builds service-account credentials for
 * impersonation from configuration. Both cookie methods key the FusionSessionStore by the id of
 * the user from the SecurityProvider. They return null when there is no user, no cached session,
 * or a session without a cookie. The credential methods read the impersonate, userName and
 * password entries and decrypt the password through the ConfigurationEncryptor.
 */
package renretia.fusion.api.auth;

import com.google.inject.Inject;

import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CookieStore;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.crypto.ConfigurationEncryptor;
import renretia.fig.Config;
import renretia.fig.Fig;
import renretia.fusion.api.session.FusionSession;
import renretia.fusion.api.session.FusionSessionStore;
import renretia.security.SecurityProvider;

/**
 * Route all authentication (impersonated or Fusion session) to the appropriate provider.
 * Check to see if service account credentials are configured or a Fusion session cookie exists.
 */
public class AuthenticationRouterImpl implements AuthenticationRouter {
    private static final Logger logger =  LoggerFactory.getLogger(AuthenticationRouterImpl.class);
    @Inject private ConfigurationEncryptor configurationEncryptor;
    @Inject private SecurityProvider securityProvider;
    @Inject private FusionSessionStore fusionSessionStore;
    @Inject private Fig fig;

    @Override
    public HttpClientContext populateContextWithSessionCookie() {
        logger.trace("Checking to see if a Fusion session cookie is available.");

        // Stays null unless a cookie is found, so callers must handle a null context.
        HttpClientContext httpContext = null;

        // Generate a user context if a session cookie is available.
        // We assume the user is authenticated at this point.
        if(securityProvider.getUser() != null) {
            FusionSession fusionSession = fusionSessionStore.get(securityProvider.getUser().getId());

            if(fusionSession != null){
                Cookie cookie = fusionSession.getCookie();

                if(cookie != null) {
                    logger.trace("Valid Fusion session cookie found");
                    // A new store for each call holds only this one cookie, so the returned
                    // context carries the session cookie and nothing else.
                    CookieStore cookieStore = new BasicCookieStore();
                    cookieStore.addCookie(cookie);
                    // Set the session cookie in the cookie store
                    httpContext = HttpClientContext.create();
                    httpContext.setCookieStore(cookieStore);
                }
            }
            else {
                logger.trace("No Fusion session cookie found.");
            }
        }

        return httpContext;
    }

    @Override
    public Cookie getFusionSessionCookie() {
        logger.trace("Checking to see if a Fusion session cookie is available.");

        // We assume the user is authenticated at this point.
        if(securityProvider.getUser() != null) {
            FusionSession fusionSession = fusionSessionStore.get(securityProvider.getUser().getId());

            if(fusionSession != null){
                Cookie cookie = fusionSession.getCookie();

                if(cookie != null) {
                    return cookie;
                }
                else {
                    logger.trace("Fusion session cookie was null");
                }
            }
            else {
                logger.trace("No Fusion session cookie found.");
            }
        }

        // Reached when there is no user, no cached session, or a session whose cookie is null.
        return null;
    }

    @Override
    public UsernamePasswordCredentials getServiceAccountCredentials(Config apiServicesConfig) {
        UsernamePasswordCredentials credentials = null;

        // Impersonation must be switched on explicitly; a null config or a false impersonate flag
        // returns null without reading the credential entries.
        if(apiServicesConfig != null && apiServicesConfig.value("impersonate").as_boolean()) {
            String username = apiServicesConfig.value("userName").as_string();
            // The password is kept encrypted in configuration and only decrypted here, just before
            // the credentials are built.
            String password = configurationEncryptor.decrypt(apiServicesConfig.value("password").as_string());

            // Both values must be non-empty; otherwise an error is logged and null is returned, so
            // a half-filled service account never yields credentials.
            if(!username.isEmpty() && !password.isEmpty()) {
                credentials = new UsernamePasswordCredentials(username, password);
            }
            else {
                logger.error("User has enabled impersonation via a service account but the service account credentials are incomplete.");
            }
        }

        return credentials;
    }

    @Override
    public UsernamePasswordCredentials getServiceAccountCredentials() {
        // Uses the services api fusion section; if that lookup gives null, the overload above
        // returns null.
        return getServiceAccountCredentials(fig.get("services", "api", "fusion"));
    }
}
