/*
 * Lets subclasses override only the hooks they need: every method here does nothing except the
 * three that route to init, process and done.
 */
package renretia.processor;

import renretia.model.Parameters;

/**
 * Base of the processors. Every run starts with {@link #init()} and ends with {@link #done()}, and
 * {@link #change(Object)} hands the payload to {@link #process(Object)} and returns it. Subclasses
 * override process to work in place, or change to return another payload.
 * <p/>
 * The parameters are the processor's own (it is a {@link Parameters}), so equality is that of the
 * parameter map.
 */
public abstract class AbstractProcessor<T> extends Parameters implements Processor<T> {

    @Override
    public void setup() {
    }

    /**
     * Calls {@link #init()}, so per-run state is reset before every change.
     */
    @Override
    public boolean before(T payload) {
        init();
        // Always true, so change always runs unless a subclass overrides before.
        return true;
    }

    public void init() {
    }

    @Override
    public T change(T payload) {
        process(payload);
        // Returns the same object, so process has an effect only by changing the payload in place.
        return payload;
    }

    public void process(T payload) {
    }

    /**
     * Calls {@link #done()} once the change has run.
     */
    @Override
    public void after(T payload) {
        done();
    }

    public void done() {
    }

    @Override
    public void shutdown() {
    }
}
