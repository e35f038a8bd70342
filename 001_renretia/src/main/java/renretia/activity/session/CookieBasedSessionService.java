/*
 * Hands out activity sessions whose id lives in a browser cookie. A request that already carries
 * the cookie gets a Session built from it without touching the cache. Only cookieless requests
 * enter the synchronized block, which reuses a session cached for the user id or creates one, and
 * then sets the cookie. The cache lets parallel cookieless requests from one user share one
 * session until the cookie comes back.
 */
package renretia.activity.session;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.fig.Fig;
import renretia.fig.annotation.Configure;
import renretia.http.CookieUtils;

@Singleton
public class CookieBasedSessionService implements SessionService {

    private static Logger logger = LoggerFactory.getLogger(CookieBasedSessionService.class);

    public static final String COOKIE_SESSION_ID = "tk.session";

    @Configure.Value(with = "activity", name = "max-session-event-interval")
    private int maxSessionEventInterval = 5;

    private final Cache<String, Session> sessionCache;

    @Inject
    public CookieBasedSessionService(Fig fig) {
        // Configuration is applied before the cache is built because the cache's expiry is fixed
        // at build time from maxSessionEventInterval.
        fig.configure(this);

        // A negative interval (a cookie for the browser session) keeps nothing in the cache
        sessionCache = CacheBuilder.newBuilder().expireAfterAccess(
                Math.max(maxSessionEventInterval, 0),
                TimeUnit.MINUTES
        ).build();
    }

    @Override
    public Session get(HttpServletRequest request, HttpServletResponse response, String userId) {
        String cookieId = COOKIE_SESSION_ID;
        String sessionId = CookieUtils.getCookie(cookieId, request);
        // This session is built even when the cookie is missing; in that case the block below
        // always replaces it, so a session with a blank id is never returned.
        Session session = new Session(sessionId);

        logger.trace("Got back cookie {} = {}", cookieId, sessionId);

        // TODO Investigate if we can move to use of Guice synchronized to handle this
        // Or equally the service can keep it's own map of locks keyed on the userId
        // The below would need to be exercised under load to prove the worth of this
        if (StringUtils.isBlank(sessionId)) {
            // One lock on the singleton serializes every cookieless request, not just the requests
            // of one user.
            synchronized (this) {
                // Guard against any race conditions
                if (sessionCache.getIfPresent(userId) != null) {
                    session = sessionCache.getIfPresent(userId);
                } else {
                    session = Session.create();
                    sessionId = session.getId();
                    logger.trace("Starting new session {} at {}", sessionId, request.getRequestURL());
                    sessionCache.put(userId, session);
                }
                // Add session cookie on response - this is maintained statelessly
                response.addCookie(CookieUtils.newCookie(cookieId, session.getId(), maxSessionEventInterval));
            }
        }

        return session;
    }
}
