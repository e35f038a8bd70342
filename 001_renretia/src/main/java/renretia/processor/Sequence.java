/*
 * Holds an id and an ordered, growable list of processors, which a ProcessorService runs in the
 * order they were added.
 */
package renretia.processor;

import java.util.ArrayList;
import java.util.List;

/**
 * A named, ordered list of processors, run one after the other by the {@link ProcessorService}.
 */
public class Sequence<T> {

    private final String id;

    private final List<Processor<T>> processors = new ArrayList<>();

    public Sequence(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void add(Processor<T> processor) {
        processors.add(processor);
    }

    public List<Processor<T>> getProcessors() {
        // Returns the backing list itself, so a caller that adds to it or reorders it changes the
        // sequence.
        return processors;
    }
}
