/*
 * Gives every call to an outside service the same way of building its HTTP client.
 */
package renretia.http.util;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

/**
 * Makes the HTTP clients for calls to outside services.
 */
public final class HttpClientFactory {

    /**
     * Static access only, so the class is never instantiated.
     */
    private HttpClientFactory() {
    }

    /**
     * @return a new client, honouring the JVM's proxy and TLS settings; the caller closes it
     */
    public static CloseableHttpClient get() {
        return HttpClients.createSystem();
    }
}
