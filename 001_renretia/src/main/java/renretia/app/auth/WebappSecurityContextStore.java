package renretia.app.auth;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.RemovalListener;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds security contexts keyed by session ID, which is the Fusion cookie value. As a singleton,
 * all injector lookups share one store.
 */
@Singleton
public class WebappSecurityContextStore {

    private static final Logger logger = LoggerFactory.getLogger(WebappSecurityContextStore.class);

    /**
     * Entries expire a fixed time after their last write; reads do not extend them.
     */
    private Cache<String, WebappSecurityContext> sessionStore;

    /**
     * A callback which will be called when a web app session is removed from the store.
     */
    private static final RemovalListener<String, WebappSecurityContext> removalListener = removal -> {
        logger.trace("Web app session has expired. Removing session {} and associated security context from store.", removal.getKey());
    };

    /**
     * Initialises the web app store to expire web app sessions after just under 8 hours.
     * One second is removed here to ensure that web app sessions remain up to date with
     * the user's Fusion session.
     */
    public WebappSecurityContextStore() {
        // 8 * 60 * 60 - 1 = 28799 seconds, passed on as 28,799,000 ms.
        this(TimeUnit.MILLISECONDS.convert(8 * 60 * 60 - 1, TimeUnit.SECONDS), TimeUnit.MILLISECONDS);
    }

    /**
     * Initialises the web app session store to expire sessions after the given duration.
     *
     * @param duration The time until the session expires (this is reset every write)
     * @param timeUnit The time unit of the duration
     */
    public WebappSecurityContextStore(long duration, TimeUnit timeUnit) {
        init(duration, timeUnit);
    }

    private void init(long duration, TimeUnit timeUnit) {
        logger.debug("Initialising Web app session store. Each session will last for {} {} unless the session times out due to a prolonged period of inactivity.", duration, timeUnit.toString().toLowerCase());
        sessionStore = CacheBuilder.newBuilder()
                // Start timing each entry when it's written
                .expireAfterWrite(duration, timeUnit)
                .removalListener(removalListener)
                .build();
    }

    /**
     * Checks if the store has a security context for the given session ID.
     *
     * @param sessionId The session ID
     * @return If a security context exists for the session
     */
    public boolean has(String sessionId) {
        // Null or empty IDs always give false, matching add, which never stores them.
        return sessionId != null && !sessionId.isEmpty() && (sessionStore.asMap().containsKey(sessionId));
    }

    /**
     * Add a security context to the store for the given session ID.
     *
     * @param sessionId The session ID
     * @param securityContext The security context
     */
    public void add(String sessionId, WebappSecurityContext securityContext) {
        if (sessionId != null && !sessionId.isEmpty()) {
            // A second put for the same ID replaces the context and restarts its expiry time.
            sessionStore.put(sessionId, securityContext);
        }
    }

    /**
     * Gets the security context from the store for the given session ID.
     *
     * @param sessionId The session ID
     * @return The security context, or null if lookup fails
     */
    public WebappSecurityContext get(String sessionId) {
        // Every entry is logged at trace level while searching. A null or unknown ID returns null.
        for (Map.Entry<String, WebappSecurityContext> entry : sessionStore.asMap().entrySet()) {
            logger.trace("{} -> {}", entry.getKey(), entry.getValue());
            if (entry.getKey().equals(sessionId)) {
                return entry.getValue();
            }
        }
        return null;
    }

    /**
     * Removes the session/security context pair from the store for the given session ID.
     *
     * @param sessionId The session ID of the pair to remove
     */
    public void remove(String sessionId) {
        if (sessionId != null) {
            // Invalidation fires the removal listener. An absent ID does nothing.
            sessionStore.invalidate(sessionId);
        }
    }

    /**
     * Removes all the user's sessions from the store.
     *
     * @param username The user whose sessions should be removed
     */
    public void removeUser(String username) {
        // Matches on principal, so every session belonging to the user is dropped. The principal
        // must equal the username string.
        Map<String, WebappSecurityContext> store = sessionStore.asMap();

        // NOTE: the cache's map view iterates in a weakly consistent way, so it can be modified during iteration
        for (Map.Entry<String, WebappSecurityContext> session : store.entrySet()) {
            if (session.getValue().getSecurityContext().getAuthentication().getPrincipal().equals(username)) {
                remove(session.getKey());
            }
        }
    }

}
