/*
 * Singleton map from platform name to a response cache keyed by Query. get creates each cache once
 * through computeIfAbsent. shutdownCacheManagers empties all the caches and forgets them, so later
 * calls to get start new ones.
 */
package renretia.cache.platform;

import com.google.common.cache.CacheBuilder;
import com.google.inject.Singleton;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.cache.CacheWrapper;
import renretia.model.Query;
import renretia.model.Response;
import renretia.platform.Platform;

/**
 * Holds one cache of responses per platform, by the platform's name. A cache keeps up to
 * {@link #MAX_RESPONSES} responses, each for {@link #TIME_TO_LIVE_SECONDS} seconds after it was
 * stored.
 */
@Singleton
public class PlatformCacheProvider {

    private static final Logger logger = LoggerFactory.getLogger(PlatformCacheProvider.class);

    public static final long MAX_RESPONSES = 1000;

    /**
     * Counted from the write: reading a response does not extend its life.
     */
    public static final long TIME_TO_LIVE_SECONDS = 600;

    private final Map<String, CacheWrapper<Query, Response>> caches = new ConcurrentHashMap<>();

    /**
     * @return the cache of the platform's responses, created on the first call for the platform
     */
    public CacheWrapper<Query, Response> get(Platform platform) {
        // String.valueOf turns a null name into "null", so platforms without a name share one
        // cache, as do platforms with equal names.
        return caches.computeIfAbsent(String.valueOf(platform.getName()), name -> {
            logger.debug("Creating the response cache of platform [{}]", name);
            return new CacheWrapper<Query, Response>(CacheBuilder.newBuilder()
                .maximumSize(MAX_RESPONSES)
                .expireAfterWrite(TIME_TO_LIVE_SECONDS, TimeUnit.SECONDS)
                .<Query, Response>build());
        });
    }

    /**
     * Empties and drops every platform's cache.
     */
    public void shutdownCacheManagers() {
        caches.values().forEach(CacheWrapper::clear);
        // Wrappers handed out earlier still point to their emptied caches, which are no longer in
        // the map.
        caches.clear();
    }
}
