/*
 * Gives each user id one shared session held only in memory, ignoring cookies and the request
 * itself. A session lives until it goes unused for maxSessionEventInterval minutes; the next call
 * for that user then starts a new one.
 */
package renretia.activity.session;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.inject.Inject;

import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import renretia.fig.Config;
import renretia.fig.Fig;
import renretia.fig.annotation.Configure;

public class InMemorySessionService implements SessionService {

    private Cache<String, Session> sessionCache;

    @Configure.Value(with = "activity", name = "max-session-event-interval")
    private int maxSessionEventInterval = 1;

    @Inject
    public InMemorySessionService(Fig fig) {
        Config config = fig.get("activity");
        // The interval is read straight from the activity config; without it, the default of one
        // minute is used.
        if (config != null && config.has("max-session-event-interval")) {
            maxSessionEventInterval = config.value("max-session-event-interval").as_int();
        }

        sessionCache = CacheBuilder.newBuilder().expireAfterAccess(
                maxSessionEventInterval,
                TimeUnit.MINUTES
        ).build();
    }

    @Override
    public Session get(HttpServletRequest request, HttpServletResponse response, String userId) {
        Session session;

        // The lookup and insert run under one lock, so concurrent first calls for a user cannot
        // create two sessions.
        synchronized (this) {
            Session cached = sessionCache.getIfPresent(userId);

            if (cached == null) {
                cached = Session.create();
                sessionCache.put(userId, cached);
            }

            session = cached;
        }

        return session;
    }

}
