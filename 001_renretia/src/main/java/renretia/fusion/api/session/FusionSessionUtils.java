/*
 * Picks the session cookie out of the cookies of a Fusion sign-in and wraps it in a FusionSession,
 * and logs a warning when that cookie is absent.
 */
package renretia.fusion.api.session;

import java.util.List;

import org.apache.http.cookie.Cookie;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds Fusion sessions from what Fusion answers a sign-in with.
 */
public class FusionSessionUtils {

    private static final Logger logger = LoggerFactory.getLogger(FusionSessionUtils.class);

    /**
     * The name of the cookie Fusion answers a sign-in (POST /api/session) with.
     */
    public static final String SESSION_COOKIE = "id";

    private FusionSessionUtils() {
    }

    /**
     * Makes the session of the user from the cookies Fusion set at sign-in.
     *
     * @return the session, or null when there is no session cookie among them
     */
    public static FusionSession fromCookies(String username, List<Cookie> cookies) {
        // A null list and an empty list both end at the warning and return null.
        if (cookies != null) {
            for (Cookie cookie : cookies) {
                // The first cookie named "id" wins and later duplicates are ignored. The name must
                // match exactly, case included.
                if (SESSION_COOKIE.equals(cookie.getName())) {
                    return new FusionSession(cookie);
                }
            }
        }

        logger.warn("Fusion set no session cookie [{}] for user {}", SESSION_COOKIE, username);
        return null;
    }
}
