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
    private Cache<String, WebappSecurityContext> sessionStore;

    /**
     * Guava calls this on explicit invalidation as well as expiry. It only logs.
     */
    private static final RemovalListener<String, WebappSecurityContext> removalListener =
            removal -> logger.trace("Web app session has expired. Removing session {} and associated security context from store.", removal.getKey());

    /**
     * Initialises the web app store to expire web app sessions after just under 8 hours.
     * One second is removed here to ensure that web app sessions remain up to date with
     * the user's Fusion session.
     */
    public WebappSecurityContextStore() {
        // 28799 s is 28,799,000 ms, one second under the 28800 s cookie age. So the stored context
        // lapses before the cookie does.
        this(TimeUnit.MILLISECONDS.convert(28799, TimeUnit.SECONDS), TimeUnit.MILLISECONDS); // just under 8 hours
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

        logger.debug("Initialising Web app session store." +
                " Each session will last for {} {} unless the session times out due to a prolonged period of inactivity.",
                duration, timeUnit.toString().toLowerCase());

        // Entries expire a fixed time after they are written. Reads do not extend them.
        sessionStore = CacheBuilder.newBuilder()
                .expireAfterWrite(duration, timeUnit)
                .removalListener(removalListener)
                .build();
    }

    /**
     * Checks if the store has a security context for the given session ID.
     * Null or empty ids are never stored, so they always report absent.
     *
     * @param sessionId The session ID
     * @return If a security context exists for the session
     */
    public boolean has(String sessionId) {
        return sessionId != null && !sessionId.isEmpty() && sessionStore.asMap().containsKey(sessionId);
    }

    /**
     * Add a security context to the store for the given session ID.
     *
     * @param sessionId The session ID
     * @param securityContext The security context
     */
    public void add(String sessionId, WebappSecurityContext securityContext) {
        if (sessionId != null && !sessionId.isEmpty()) {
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
        // Linear scan over all entries. A null id finds nothing because cache keys are never null.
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
            sessionStore.invalidate(sessionId);
        }
    }

    /**
     * Removes all the user's sessions from the store.
     *
     * @param username The user whose sessions should be removed
     */
    public void removeUser(String username) {
        Map<String, WebappSecurityContext> store = sessionStore.asMap();

        // asMap is a concurrent view, so removing during this loop does not throw.
        for (Map.Entry<String, WebappSecurityContext> session : store.entrySet()) {
            // Assumes every stored context has an authentication with a non-null principal.
            if (session.getValue().getSecurityContext().getAuthentication().getPrincipal().equals(username)) {
                remove(session.getKey());
            }
        }
    }
}
