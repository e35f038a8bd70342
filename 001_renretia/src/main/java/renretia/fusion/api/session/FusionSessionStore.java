package renretia.fusion.api.session;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;
import com.google.inject.Singleton;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Store Fusion sessions in a {@link Cache} which will be invalidated based on a configurable session duration.
 * Entries expire a fixed time after they were written to the cache.
 */
@Singleton
public class FusionSessionStore {
    private static final Logger logger = LoggerFactory.getLogger(FusionSessionStore.class);
    /**
     * Entries expire a fixed time after their last write; reads do not extend them.
     */
    private Cache<String, FusionSession> sessionStore;

    /**
     * Guava calls this for every removal cause, including remove() and replacement by set(), not
     * only expiry.
     */
    private static final RemovalListener<String, FusionSession> removalListener = new RemovalListener<String, FusionSession>() {
        @Override
        public void onRemoval(RemovalNotification<String, FusionSession> removal) {
            logger.trace("Fusion session has expired. Removing user {} and associated session from store.", removal.getKey());
        }
    };

    /**
     * Creates a {@link FusionSessionStore} whose sessions expire just under 8 hours after being written
     * or unless the session is invalidated via other means.
     */
    public FusionSessionStore() {
        // 8 * 60 * 60 - 1 = 28,799 seconds = 28,799,000 ms, one second short of 8 hours.
        this(TimeUnit.MILLISECONDS.convert(8 * 60 * 60 - 1, TimeUnit.SECONDS), TimeUnit.MILLISECONDS);
    }

    /**
     * Creates a {@link FusionSessionStore} whose sessions expire a supplied number of minutes after being written or unless the session is
     * invalidated via other means.
     * @param durationInMinutes The minutes to wait after a write in the cache before removing the user session
     */
    public FusionSessionStore(long durationInMinutes) {
       // The one-argument form is in minutes, e.g. 30 means 30 minutes, unlike the default
       // constructor.
       this(durationInMinutes, TimeUnit.MINUTES);
    }

    /**
     * Creates a {@link FusionSessionStore} and initialises its cache with the given duration.
     * @param duration The duration for a user session to last in the cache
     * @param timeUnit The time unit of the above duration argument
     */
    public FusionSessionStore(long duration, TimeUnit timeUnit) {
        init(duration, timeUnit);
    }

    /**
     * Remove a user from the cache
     * @param username The username of the session/item to remove from cache.
     */
    public void remove(String username) {
        if(username != null) {
            sessionStore.invalidate(username);
        }
    }

    /**
     * Initialise the Fusion session cache with a duration: the time after writing a session to the cache before
     * removing it.
     *
     * @param duration The duration for a user session to last in the cache
     * @param timeUnit The time unit of the above duration argument
     */
    protected void init(long duration, TimeUnit timeUnit) {
        logger.debug("Initialising Fusion session store. " +
                "Each session will last for {} {} unless the session times out due to a prolonged period of inactivity.", duration, timeUnit.toString().toLowerCase());

        // There is no size limit. Expired entries are evicted during later cache operations, not
        // on a timer, so the removal listener fires then.
        sessionStore = CacheBuilder.newBuilder()
                .expireAfterWrite(duration, timeUnit)
                .removalListener(removalListener)
                .build();
    }

    /**
     * Checks if the session store already has a session for the user.
     * @param username The user name to check for session
     * @return True if has session or false if not
     */
    public boolean has(String username) {
        // Null or empty names never have a session.
        return (username != null && !username.isEmpty()) && sessionStore.asMap().containsKey(username);
    }

    /**
     * Associates session data with a username using Fusion session.
     *
     * @param username The RenreTia username
     * @param fusionSession THe Fusion session to cache
     */
    public void set(String username, FusionSession fusionSession) {
        // Null or empty names are ignored silently. Writing again for the same name replaces the
        // session and restarts its expiry.
        if(username != null && !username.isEmpty()) {
            sessionStore.put(username, fusionSession);
        }
    }

    /**
     * if found, returns the Fusion session object for the username
     *
     * @param username The RenreTia username
     * @return The {@link FusionSession} object associated with username
     */
    public FusionSession get(String username) {
        // At trace level, dumps every cached session using FusionSession's toString.
        if(logger.isTraceEnabled()) {
            for (Map.Entry<String, FusionSession> entry : sessionStore.asMap().entrySet()) {
                logger.trace("{} -> {}", entry.getKey(), entry.getValue());
            }
        }

        // getIfPresent does not extend the expiry, because only writes count.
        return (username != null && !username.isEmpty()) ? sessionStore.getIfPresent(username) : null;
    }
}
