/*
 * Builds an HTTPS-capable copy of a DefaultHttpClient. apply creates a TLS SSLSocketFactory with
 * browser-compatible hostname checking and registers it for https on port 443 in the given
 * client's connection manager. It then returns a new client that shares that manager and the
 * client's params, and whose default cookie policy stores cookies without validating them.
 * getInstance lazily creates one shared instance; it holds no state, so apply can be called on it
 * repeatedly.
 */
package renretia.ui.jsp.util.http;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

import org.apache.http.client.params.ClientPNames;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.cookie.CookieOrigin;
import org.apache.http.cookie.CookieSpec;
import org.apache.http.cookie.CookieSpecFactory;
import org.apache.http.cookie.MalformedCookieException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BrowserCompatSpec;
import org.apache.http.params.HttpParams;

/**
 * Use this class to add HTTPS support and cookie support to any DefaultHttpClient.
 */
public class HttpClientSecuritySpecification {

    public static final String HTTPS_PROTOCOL = "https";

    /**
     * Set by the first getInstance call and returned by every later one.
     */
    private static HttpClientSecuritySpecification instance = null;

    private HttpClientSecuritySpecification()
            throws NoSuchAlgorithmException, KeyManagementException {
    }

    public static HttpClientSecuritySpecification getInstance()
            throws NoSuchAlgorithmException, KeyManagementException {
        if (instance == null) {
            instance = new HttpClientSecuritySpecification();
        }

        return instance;
    }

    public DefaultHttpClient apply(DefaultHttpClient client) throws Exception {

        // Preparation
        SSLContext ctx = SSLContext.getInstance("TLS");
        // Default trust managers of the platform
        ctx.init(null, null, null);
        SSLSocketFactory ssf = new SSLSocketFactory(ctx);
        // Browser-compatible verification lets a wildcard certificate name match subdomains of the
        // certified domain, and a name mismatch fails the handshake.
        ssf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

        CookieSpecFactory csf = new CookieSpecFactory() {
            @Override
            public CookieSpec newInstance(HttpParams params) {
                // Keeps BrowserCompatSpec's parsing and matching but gives validate an empty body,
                // so cookies whose domain or path would fail the standard checks are still
                // accepted into the store.
                return new BrowserCompatSpec() {
                    @Override
                    public void validate(Cookie cookie, CookieOrigin origin)
                            throws MalformedCookieException {
                        // validation is cancelled.
                    }
                };
            }
        };

        // Implementation
        ClientConnectionManager ccm = client.getConnectionManager();
        SchemeRegistry sr = ccm.getSchemeRegistry();
        // The returned client shares this connection manager, so the https entry also applies to
        // the client that was passed in; a later call replaces the https entry registered before.
        sr.register(new Scheme(HTTPS_PROTOCOL, ssf, 443));
        DefaultHttpClient enhanced = new DefaultHttpClient(ccm, client.getParams());
        // Registering under the name "default" and pointing COOKIE_POLICY at that name makes the
        // non-validating spec the one the returned client uses for its requests.
        enhanced.getCookieSpecs().register("default", csf);
        enhanced.getParams().setParameter(ClientPNames.COOKIE_POLICY, "default");
        return enhanced;
    }
}
