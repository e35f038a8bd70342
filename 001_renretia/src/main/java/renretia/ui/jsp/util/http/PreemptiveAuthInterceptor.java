/*
 * Adds a Basic Authorization header to outgoing HttpClient requests. The user name and password
 * are fixed at construction, and each call to process builds the header from them, using the
 * request and context it is given.
 */
package renretia.ui.jsp.util.http;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.http.HttpException;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.protocol.HttpContext;

/**
 * Sends the credentials with every request up front, without waiting for a 401 challenge. A
 * request that already carries an Authorization header is left as it is.
 */
public class PreemptiveAuthInterceptor implements HttpRequestInterceptor {

    public enum AuthenticationScheme {
        BASIC
    }

    /**
     * Built once, so every request sends the same user name and password.
     */
    private final UsernamePasswordCredentials credentials;

    public PreemptiveAuthInterceptor(String userName, String password) {
        this.credentials = new UsernamePasswordCredentials(userName, password);
    }

    @Override
    public void process(HttpRequest request, HttpContext context) throws HttpException, IOException {
        // Checking first keeps any header the caller set and avoids sending two Authorization
        // headers.
        if (!request.containsHeader(HttpHeaders.AUTHORIZATION)) {
            try {
                // The UTF-8 scheme turns "user:password" into UTF-8 bytes before Base64, so names
                // and passwords outside ASCII are sent as UTF-8.
                request.addHeader(new BasicScheme(StandardCharsets.UTF_8).authenticate(credentials, request, context));
            } catch (AuthenticationException e) {
                // The exception is wrapped because process may only throw HttpException or
                // IOException.
                throw new HttpException("Unable to add the Basic authentication header", e);
            }
        }
    }
}
