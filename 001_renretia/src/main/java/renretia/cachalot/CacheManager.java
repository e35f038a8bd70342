/*
 * Keeps caches by name in a concurrent map. getCache builds a Guava cache on the first request for
 * a name, preferring the configured size and lifetime over the annotation's. shutdown empties the
 * caches and forgets them.
 */
package renretia.cachalot;

import com.google.common.cache.CacheBuilder;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The named caches of the @Cache methods. Each cache is created on its first use, with the size
 * and time to live its configuration gives, or else those of the annotation.
 */
public class CacheManager {

    private static final Logger logger = LoggerFactory.getLogger(CacheManager.class);

    /**
     * The configured caches: name to {maxElementsInMemory, timeToLiveSeconds}.
     */
    private final Map<String, int[]> configuration;

    private final Map<String, com.google.common.cache.Cache<Object, Object>> caches = new ConcurrentHashMap<>();

    public CacheManager(Map<String, int[]> configuration) {
        this.configuration = configuration;
    }

    public com.google.common.cache.Cache<Object, Object> getCache(Cache settings) {
        // computeIfAbsent builds each name's cache only once, even under concurrent calls. A later
        // annotation with the same name but other numbers gets the first cache unchanged.
        return caches.computeIfAbsent(settings.name(), name -> {
            int[] configured = configuration.get(name);
            // E.g. a configured {500, 600} gives a cache of 500 entries that live 600 seconds,
            // whatever the annotation says.
            int maxElementsInMemory = configured != null ? configured[0] : settings.maxElementsInMemory();
            int timeToLiveSeconds = configured != null ? configured[1] : settings.timeToLiveSeconds();
            logger.debug("Creating cache [{}] of {} elements living {} seconds", name, maxElementsInMemory, timeToLiveSeconds);

            CacheBuilder<Object, Object> builder = CacheBuilder.newBuilder().maximumSize(maxElementsInMemory);
            // A time to live of zero or less leaves the entries bounded by size only.
            if (timeToLiveSeconds > 0) {
                builder.expireAfterWrite(timeToLiveSeconds, TimeUnit.SECONDS);
            }
            return builder.build();
        });
    }

    /**
     * Empties and drops every cache.
     */
    public void shutdown() {
        caches.values().forEach(com.google.common.cache.Cache::invalidateAll);
        caches.clear();
    }
}
