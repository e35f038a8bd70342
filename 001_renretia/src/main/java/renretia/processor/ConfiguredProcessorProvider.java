/*
 * Adds lifecycle handling to AbstractConfigurationProvider: get calls setup only for a processor
 * that was not yet known, and destroy shuts down every registered processor and then empties the
 * registry.
 */
package renretia.processor;

import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.conf.AbstractConfigurationProvider;
import renretia.fig.Fig;

/**
 * Hands out processors by name. The configuration node named, e.g. "processors.sort" for
 * conf/processors/sort.conf, names the processor class in its "name" key, and its other values
 * become parameters. A name without configuration is taken as the processor's class name. Each
 * processor is set up once, when it is first made, and shut down by {@link #destroy()}.
 */
@Singleton
public class ConfiguredProcessorProvider extends AbstractConfigurationProvider<Processor> {

    private static final Logger logger = LoggerFactory.getLogger(ConfiguredProcessorProvider.class);

    @Inject
    public ConfiguredProcessorProvider(Injector injector, Fig fig) {
        super(injector, fig, Processor.class);
    }

    @Override
    public Processor get(String name) {
        // Checked before super.get, which may register the processor, so a new instance can be
        // told apart from one already handed out.
        boolean known = has(name);
        Processor processor = super.get(name);
        // Set up once its configured parameters are in place; later calls get the same instance.
        if (!known && processor != null) {
            // A null from super.get is returned without setup.
            processor.setup();
        }
        return processor;
    }

    /**
     * Shuts down every processor handed out.
     */
    public void destroy() {
        for (Processor processor : getRegistry().values()) {
            try {
                processor.shutdown();
            } catch (RuntimeException e) {
                logger.error("Failed to shut down processor {}", processor.getClass().getName(), e);
            }
        }
        // Cleared only after the loop, so the registry no longer holds processors that were shut
        // down.
        getRegistry().clear();
    }
}
