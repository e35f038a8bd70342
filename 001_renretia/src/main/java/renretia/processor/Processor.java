/*
 * Contract for processors: besides the run and lifecycle hooks it carries parameters, being a
 * ParameterSupport, and setParameter sets one of them.
 */
package renretia.processor;

import renretia.model.Parameter;
import renretia.model.ParameterSupport;

/**
 * A configurable step that changes a payload of type T. A run calls {@link #before(Object)}, then
 * {@link #change(Object)} when before returned true, then {@link #after(Object)}.
 * {@link #setup()} and {@link #shutdown()} bracket the life of a configured instance.
 */
public interface Processor<T> extends ParameterSupport {

    /**
     * Called once the processor has been configured, before its first run.
     */
    void setup();

    /**
     * @return true when {@link #change(Object)} should run on the payload
     */
    boolean before(T payload);

    /**
     * @return the payload that takes the input's place
     */
    T change(T payload);

    /**
     * Called last in a run, whether or not change ran.
     */
    void after(T payload);

    /**
     * Called when the processor is no longer used.
     */
    void shutdown();

    void setParameter(Parameter parameter);

}
