/*
 * An unchanging pair of a key and a value whose equality, hash code and text all derive from both
 * parts.
 */
package renretia.util;

import java.util.Objects;

/**
 * A key and its value. Equality and hash code are based on both, so lists of pairs can be
 * checked with contains() (AttributeUtils relies on this to avoid adding a pair twice).
 */
public class KeyValuePair<K, V> {

    private final K key;

    private final V value;

    public KeyValuePair(K key, V value) {
        this.key = key;
        this.value = value;
    }

    public K getKey() {
        return key;
    }

    public V getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {

        if (this == o) {
            return true;
        }

        // instanceof is used rather than getClass, so pairs compare by contents whatever their
        // type arguments. Objects.equals below lets a null key or value equal another null.
        if (!(o instanceof KeyValuePair)) {
            return false;
        }

        KeyValuePair<?, ?> other = (KeyValuePair<?, ?>) o;

        return Objects.equals(key, other.key) && Objects.equals(value, other.value);
    }

    @Override
    public int hashCode() {
        // Objects.hash over the same two fields keeps hashCode consistent with equals in hash sets
        // and maps.
        return Objects.hash(key, value);
    }

    @Override
    public String toString() {
        // Null parts print as "null", e.g. "lang=null".
        return key + "=" + value;
    }

}
