/*
 * Filters a collection's iterator down to the elements of one class, by wrapping a Guava filtered
 * iterator and passing hasNext and next through to it.
 */
package renretia.util;

import com.google.common.collect.Iterators;

import java.util.Collection;
import java.util.Iterator;

/**
 * Iterates over the elements of a collection that are instances of the given type, in the
 * collection's order, skipping all others.
 */
public class TypeIterator<T> implements Iterator<T> {

    private final Iterator<T> iterator;

    public TypeIterator(Collection<?> collection, Class<T> type) {
        // Guava's filter checks each element with the class's isInstance, so nulls and subclass
        // instances are handled as instanceof would.
        this.iterator = Iterators.filter(collection.iterator(), type);
    }

    @Override
    public boolean hasNext() {
        return iterator.hasNext();
    }

    @Override
    public T next() {
        // Throws NoSuchElementException once no matching element is left.
        return iterator.next();
    }
}
