package renretia.platform;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.model.auth.User;

/**
 * Defines a time-bound store for tokens of moderate size, intended to be
 * used to support user authentication where the user's details are available
 * as an instance of {@link User}.
 * <p/>
 * A token is stored against the ID of any given user. Tokens expire after a
 * configurable time since they were written (30 minutes by default).
 * </p>
 *
 */
public abstract class AbstractTokenStore<T> {

    private static final Logger logger = LoggerFactory.getLogger(AbstractTokenStore.class);

    private Cache<String, T> tokenStore;

    public AbstractTokenStore() {
        this(30, TimeUnit.MINUTES);
    }

    public AbstractTokenStore(long duration, TimeUnit timeUnit) {
        init(duration, timeUnit);
    }

    /**
     * Replaces the whole cache, so calling it again drops every stored token.
     */
    protected void init(long duration, TimeUnit timeUnit) {
        tokenStore =
                CacheBuilder.newBuilder()
                        .expireAfterWrite(duration, timeUnit)
                        .build();
    }


    /**
     * A null user or a user without an ID never has a token.
     */
    public boolean has(User user) {
        return (user != null && user.getId() != null && tokenStore.asMap().containsKey(user.getId()));
    }

    /**
     * Gets the cached token for the user ID associated with
     * the user supplied.
     *
     * @return The cached token
     */
    public T get(User user) {

        // Every stored token is logged here, so the entries are only walked when trace logging is
        // on.
        if (logger.isTraceEnabled()) {
            for (Map.Entry entry : tokenStore.asMap().entrySet()) {
                logger.trace("{} -> {}", entry.getKey(), entry.getValue());
            }
        }

        return (user != null && user.getId() != null ? tokenStore.getIfPresent(user.getId()) : null);
    }

    /**
     * Sets the cached token for the user ID associated with
     * the user supplied.
     *
     * @param token The cached token
     */
    public void set(User user, T token) {
        // A null or empty ID stores nothing, and get and has then give null and false for that
        // user.
        if (user != null && user.getId() != null && user.getId().length() > 0) {
            tokenStore.put(user.getId(), token);
        }
    }


    /**
     * Fetches the token for a user. The token can then
     * be used and stored for requests against the backend search engine
     * that require it.
     *
     * @param user
     * @param platform
     * @throws PlatformException
     */
    public abstract void fetch(User user, Platform platform) throws PlatformException;


    public void remove(User user) {
        if (user != null && user.getId() != null) {
            tokenStore.invalidate(user.getId());
        }
    }

}
