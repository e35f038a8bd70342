package renretia.processor;

import java.util.List;

import renretia.model.Parameter;

/**
 * Looks up configured processors and runs them over a payload.
 */
public interface ProcessorService {

    /**
     * @return the processor configured or bound under name, with the parameters set on it, or null
     */
    <T> Processor<T> getProcessor(String name, List<Parameter> parameters) throws Exception;

    /**
     * Runs one processor: before, change when before returned true, then after.
     */
    <T> T run(T payload, Processor<T> processor);

    /**
     * Runs the processors of the sequence in order, each on the output of the one before.
     */
    <T> T run(Sequence<T> sequence, T payload);

}
