/*
 * Looks up processors by name and runs payloads through them. getProcessor copies each given
 * parameter into the looked-up processor. Running a single processor calls before, runs change
 * only if before returned true, then always calls after with the resulting payload. Running a
 * sequence feeds each processor's output into the next. A null payload, processor or empty
 * sequence leaves the payload unchanged.
 */
package renretia.processor;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.license.LicenseRestricted;
import renretia.model.Parameter;

@Singleton
public class ProcessorServiceImpl implements ProcessorService {

    private static final Logger logger = LoggerFactory.getLogger(ProcessorServiceImpl.class);

    protected static final String ID = "id";
    protected static final String CLASS_NAME = "className";
    protected static final String PARAMETERS = "parameters";

    private ConfiguredProcessorProvider processors;

    @Inject
    public ProcessorServiceImpl(ConfiguredProcessorProvider processors) {
        this.processors = processors;
    }

    @Override
    public <T> Processor<T> getProcessor(String name, List<Parameter> parameters) throws Exception {

        Processor processor = processors.get(name);

        // A missing processor comes back as null, and null parameters skip configuration.
        if (processor != null && parameters != null) {
            for (Parameter param : parameters) {
                // Parameters are applied in list order, onto the instance the provider returns.
                processor.setParameter(param);
            }
        }


        return processor;
    }

    @LicenseRestricted(capability = "workflow")
    @Override
    public <T> T run(T payload, Processor<T> processor) {
        if (processor != null && payload != null) {
            long start = 0;
            if (logger.isDebugEnabled()) {
                start = System.currentTimeMillis();
            }

            // A false result skips change, but after still runs on the unchanged payload.
            boolean shouldChange = processor.before(payload);
            if (shouldChange) {
                payload = processor.change(payload);
            }

            processor.after(payload);

            if (logger.isTraceEnabled()) {
                logger.trace("Processor [" + processor.getClass().getSimpleName() + "] completed in " + (System.currentTimeMillis() - start) + " ms.");
            }
        }

        return payload;
    }

    @Override
    public <T> T run(Sequence<T> sequence, T payload) {
        if (payload != null) {
            if (sequence != null && sequence.getProcessors().size() > 0) {
                long start = 0;

                if (logger.isDebugEnabled()) {
                    start = System.currentTimeMillis();
                }

                for (Processor<T> processor : sequence.getProcessors()) {

                    // Each step's output becomes the next step's input. Example: with processors A
                    // then B, the result is B applied to A's output.
                    payload = run(payload, processor);
                }

                if (logger.isTraceEnabled()) {
                    logger.trace("Sequence [" + sequence.getId() + "] completed in " + (System.currentTimeMillis() - start) + " ms.");
                }
            }
        }

        return payload;
    }

}
