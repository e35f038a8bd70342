package renretia.fusion.api.auth;

import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.cookie.Cookie;

import renretia.fig.Config;

/**
 * Supplies either the current user's Fusion session cookie or service-account credentials for
 * impersonation. The implementation returns null from each method when nothing suitable is
 * available.
 */
public interface AuthenticationRouter {
    /**
     * Check cookie store for a session cookie.
     * @return An HTTP context populated with the user session cookie.
     */
    HttpClientContext populateContextWithSessionCookie();
    /**
     * Check cookie store for a session cookie.
     * @return A Cookie object associated with a user session cookie
     */
    Cookie getFusionSessionCookie();
    /**
     * Gets the service account credentials to allow impersonation
     *
     * @return The service account credentials
     */
    UsernamePasswordCredentials getServiceAccountCredentials(Config apiServicesConfig);
    /**
     * Validates and returns the service account credentials from configuration
     *
     * @return The service account credentials
     */
    UsernamePasswordCredentials getServiceAccountCredentials();
}
