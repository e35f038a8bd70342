/*
 * Builds a named Sequence from a configuration whose "processors" entry lists processor
 * configuration names separated by commas. Each name is trimmed and blank names are skipped. Each
 * remaining name is looked up through the processor provider, and processors that are not found
 * are logged and left out. Returns null when there is no config or no such entry.
 */
package renretia.processor;

import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.conf.AbstractConfigurationProvider;
import renretia.fig.Config;
import renretia.fig.Fig;

@Singleton
public class ConfiguredSequenceProvider extends AbstractConfigurationProvider<Sequence> {

    private static final Logger logger = LoggerFactory.getLogger(ConfiguredSequenceProvider.class);

    public static final String PROCESSORS = "processors";

    @Inject protected ConfiguredProcessorProvider processorProvider;

    @Inject
    public ConfiguredSequenceProvider(Injector injector, Fig fig) {
        super(injector, fig, Sequence.class);
    }

    @Override
    protected Sequence getConfigured(String name, Config config) {

        if (config != null && config.has(PROCESSORS)) {
            Sequence instance = new Sequence(name);

            // Example: "a, ,b" trims to "a", "" and "b"; the empty entry is skipped, leaving two
            // lookups.
            String[] processorConfigurations = config.value(PROCESSORS).as_string().split(",");
            for (String configurationName : processorConfigurations) {
                configurationName = configurationName.trim();

                if (configurationName.length() > 0) {
                    Processor processor = processorProvider.get(configurationName);

                    if (processor != null) {
                        instance.add(processor);
                    } else {
                        logger.warn("Processor [{}] not found for sequence: {}", configurationName, name);
                    }
                }
            }

            // Returned even if every lookup failed, giving an empty sequence rather than null.
            return instance;
        }

        return null;
    }
}
