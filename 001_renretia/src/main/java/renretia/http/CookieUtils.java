package renretia.http;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import renretia.util.ESAPIEncoder;
import renretia.util.Encoder;

/**
 * Utility class for reading and writing cookies
 *
 */
public class CookieUtils {
    /**
     * The encoder for encoding and decoding cookie names and values.
     */
    private static Encoder encoder = new ESAPIEncoder();

    /**
     * Gets the named cookie from a request; both the encoded and decoded names will be searched.
     *
     * @param name    the name of the cookie
     * @param request the http request
     * @return the decoded value of the named cookie, or an empty string if it is not found
     */
    public static String getCookie(String name, HttpServletRequest request) {
        if (request != null && name != null && request.getCookies() != null) {
            for (Cookie cookie : request.getCookies()) {
                // Matching ignores case and tries the raw name before the decoded one, so a cookie
                // written by newCookie, whose name is URL-encoded, is found by its plain name. The
                // first match in request order wins.
                if (cookie.getName().equalsIgnoreCase(name) || decode(cookie.getName()).equalsIgnoreCase(name)) {
                    return decode(cookie.getValue());
                }
            }
        }

        // A null request, a null name, no cookies and no match all give "" rather than null.
        return "";
    }

    /**
     * @param key   the cookie name
     * @param value the cookie value
     * @return a new cookie
     */
    public static final Cookie newCookie(String key, String value) {
        return newCookie(key, value, 10);
    }

    /**
     * @param key               the cookie name
     * @param value             the cookie value
     * @param durationInMinutes the duration in minutes
     * @return a new cookie
     */
    public static final Cookie newCookie(String key, String value, int durationInMinutes) {
        String cookieName = encode(key);
        String cookieValue = encode(value);

        Cookie c = new Cookie(cookieName, cookieValue);
        c.setPath("/");
        // Max age is in seconds, so the default of 10 minutes gives 600. Zero asks the browser to
        // delete the cookie and a negative value keeps it for the session only. Durations above
        // 35,791,394 minutes overflow the int product.
        c.setMaxAge(60 * durationInMinutes);

        return c;
    }

    /**
     * @param value the string value to encode
     * @return an encoded string
     */
    public static String encode(String value) {
        // Null maps to "" so the Cookie is never built with a null name or value.
        return (value != null) ? encoder.encodeForURL(value) : "";
    }

    /**
     * @param value the string to decode
     * @return a decoded string
     */
    public static String decode(String value) {
        return (value != null) ? encoder.decodeFromURL(value) : "";
    }
}
