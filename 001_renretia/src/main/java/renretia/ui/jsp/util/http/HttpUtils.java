/*
 * Builds HttpClient cookies for the requests the tags send. The private constructor leaves only
 * the static method, which sets the domain as given and fixes the path to "/".
 */
package renretia.ui.jsp.util.http;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;

/**
 * Helpers for the HttpClient requests of the tags.
 */
public class HttpUtils {

    private HttpUtils() {
    }

    /**
     * @return a cookie for every path of the domain (a host name or address)
     */
    public static Cookie createCookie(final String name, final String value, final String domain) {
        BasicClientCookie cookie = new BasicClientCookie(name, value);
        cookie.setDomain(domain);
        cookie.setPath("/");
        return cookie;
    }
}
