/*
 * Thin wrapper over a Guava cache that turns runtime failures of get and put into checked
 * RenreTiaExceptions naming the key; clear passes straight through without wrapping.
 */
package renretia.cache;

import com.google.common.cache.Cache;

import renretia.exceptions.RenreTiaException;

/**
 * A cache of values by key, which reports a failed read or write as a RenreTiaException.
 *
 * @param <K> the type of the keys
 * @param <V> the type of the values
 */
public class CacheWrapper<K, V> {

    private final Cache<K, V> cache;

    public CacheWrapper(Cache<K, V> cache) {
        this.cache = cache;
    }

    /**
     * @return the value cached for the key, or null when none is
     */
    public V get(K key) throws RenreTiaException {
        try {
            return cache.getIfPresent(key);
        } catch (RuntimeException e) {
            // Guava rejects a null key with a NullPointerException, so a null key arrives at the
            // caller as a RenreTiaException.
            throw new RenreTiaException("Failed to read key [" + key + "] from the cache", e);
        }
    }

    public void put(K key, V value) throws RenreTiaException {
        try {
            // Guava also rejects a null value, and it is reported the same way.
            cache.put(key, value);
        } catch (RuntimeException e) {
            throw new RenreTiaException("Failed to write key [" + key + "] to the cache", e);
        }
    }

    /**
     * Empties the cache.
     */
    public void clear() {
        cache.invalidateAll();
    }
}
