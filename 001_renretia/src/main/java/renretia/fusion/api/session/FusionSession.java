/*
 * Pairs the cookie that Fusion set at sign-in, fixed for the session's life, with a last-request
 * time that setLastRequestTime moves forward.
 */
package renretia.fusion.api.session;

import org.apache.http.cookie.Cookie;

/**
 * A user's session with Fusion: the session cookie Fusion set at sign-in, sent along with the
 * calls made for the user, and the time of the user's last request, for the idle timeout.
 */
public class FusionSession {

    private final Cookie cookie;

    /**
     * Volatile, so a time set by one thread is seen by another thread that reads it. Times are
     * milliseconds since the epoch, as System.currentTimeMillis gives them.
     */
    private volatile long lastRequestTime;

    /**
     * The last request time starts at the creation of the session.
     */
    public FusionSession(Cookie cookie) {
        this.cookie = cookie;
        this.lastRequestTime = System.currentTimeMillis();
    }

    public Cookie getCookie() {
        return cookie;
    }

    public long getLastRequestTime() {
        return lastRequestTime;
    }

    public void setLastRequestTime(long lastRequestTime) {
        this.lastRequestTime = lastRequestTime;
    }

    /**
     * Leaves out the cookie's value, which stands for the user's credentials.
     */
    @Override
    public String toString() {
        // A null cookie prints as null instead of failing.
        return "FusionSession[cookie=" + (cookie != null ? cookie.getName() : null)
                + ", expires=" + (cookie != null ? cookie.getExpiryDate() : null)
                + ", lastRequestTime=" + lastRequestTime + "]";
    }
}
