package renretia.conf;

import com.google.common.eventbus.Subscribe;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.name.Names;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.conf.event.FigReloadedEvent;
import renretia.fig.Config;
import renretia.fig.Fig;
import renretia.fig.Value;
import renretia.model.ParameterSupport;

/**
 * Resolves named instances of T, first from Fig configuration, then from Guice bindings or class
 * names. Each result is kept in a registry until the Fig is reloaded.
 */
public abstract class AbstractConfigurationProvider<T> implements ConfigurationProvider<T> {

    private static final Logger logger = LoggerFactory.getLogger(AbstractConfigurationProvider.class);

    public static final String INSTANCE_NAME = "name";

    /**
     * A ConcurrentHashMap cannot hold null values. Since set skips nulls, a name that resolves to
     * nothing is looked up again on every call.
     */
    private Map<String, T> registry = new ConcurrentHashMap<>();

    private Injector injector;

    private Fig fig;

    private Class clz;

    private boolean nameIsAnnotation;

    /**
     * Leaves injector, fig and clz null, so get can only serve names already in the registry.
     */
    protected AbstractConfigurationProvider() {
    }

    protected AbstractConfigurationProvider(Injector injector, Fig fig, Class clz) {
        this(injector, fig, clz, false);
    }

    protected AbstractConfigurationProvider(Injector injector, Fig fig, Class clz, boolean nameIsAnnotation) {
        this.injector = injector;
        this.fig = fig;
        this.clz = clz;
        this.nameIsAnnotation = nameIsAnnotation;
    }

    public boolean has(String name) {
        return registry != null && registry.containsKey(name);
    }

    @Override
    public T get(String name) {

        // Resolved instances is already mapped to an implementation using the key
        if (registry.containsKey(name)) {
            logger.trace("Getting [{}] from registry", name);
            return registry.get(name);
        }

        // Dotted names address nested configs, e.g. "platforms.solr" looks up the path
        // ["platforms", "solr"].
        Config config = fig.get(name.split("\\."));

        T instance = null;

        if (config != null) {
            // Get instance by configuration
            instance = getConfigured(name, config);
        }

        // Fallback on non-configurable instance or mapped object
        if (instance == null) {
            logger.trace("No configured instance found for {}", name);
            // Falls back to using the requested name itself as the binding name or class name.
            instance = getImplementation(name, nameIsAnnotation);
        } else {
            if (logger.isTraceEnabled()) {
                logger.trace("Configured instance [{}]", name);
            }
        }

        set(name, instance);
        return instance;
    }

    /**
     * Get an implementation with key and configure by provided {@link renretia.fig.Config} object <br/><br/>
     * Override this method to take full control of instance creation and configuration should {@link #getImplementation(String, boolean)}, which is
     * called by default from this method, not be suitable.
     *
     * @param name   The key identifying the configurable instance to create and configure
     * @param config The configuration of the name-identified configurable instance
     * @return An object of type T
     */
    protected T getConfigured(String name, Config config) {
        if (config != null) {
            // Get the object which is key'd on the correct name
            T instance = getImplementation(config.value(INSTANCE_NAME).as_string(), nameIsAnnotation);
            // Set parameters
            if (instance instanceof ParameterSupport) {
                ParameterSupport configurable = (ParameterSupport) instance;
                // Every config value, including "name", is passed to the instance as a string
                // parameter.
                for (Value value : config.values()) {
                    configurable.setParameterValue(value.label(), value.as_string());
                }
            }
            return instance;
        }
        return null;
    }

    /**
     * The entry point for instantiating implementing classes where they are bound using the provided key
     * as name i.e. {@code bind(clz).annotatedWith(Names.named("some.value"))}
     *
     * @param name The bound resource name
     * @return An instance of {@code clz} found bound to the provided name if any, else an instance created
     * from the class of that name, or null.
     */
    protected T getImplementation(String name) {
        return getImplementation(name, false);
    }

    protected T getImplementation(String name, boolean isAnnotation) {
        T impl = null;
        try {
            if (isAnnotation) {
                Class annotationClass = Class.forName(name);
                impl = (T) injector.getInstance(Key.get(clz, annotationClass));
            } else {
                impl = (T) injector.getInstance(Key.get(clz, Names.named(name)));
            }
            logger.trace("Got instance of {} bound with [{}] via dependency injection", impl.getClass().getName(), name);
        } catch (Exception e) {
            logger.trace("No instance of {} annotated or bound", name);
            try {
                // Instantiate directly
                impl = (T) Class.forName(name).newInstance();
                // Do member injection on created instance
                if (impl != null) {
                    injector.injectMembers(impl);
                    logger.trace("[{}] instantiated from class name", name);
                }
            } catch (InstantiationException ex) {
                logger.warn("Failed to instantiate [{}]", name, ex);
            } catch (IllegalAccessException ex) {
                logger.warn("Illegal access exception when instantiating [{}]", name);
            } catch (ClassNotFoundException ex) {
                logger.warn("Class not found for [{}]", name);
            }
        }
        return impl;
    }

    @Override
    public void set(String name, T instance) {
        // Could be dodgy - instances need to have good object equality implementations or only registered once obvs
        if (instance != null && (!registry.containsKey(name) || !registry.get(name).equals(instance))) {
            logger.trace("Adding [{}] to registry", name);
            registry.put(name, instance);
        } else {
            logger.trace("Instance already in registry [{}]", name);
        }
    }

    protected Map<String, T> getRegistry() {
        return registry;
    }

    /**
     * Clearing forces every name to be resolved again against the reloaded Fig. Instances already
     * handed out are unaffected.
     */
    @Subscribe
    public void configurationChanged(FigReloadedEvent event) {
        logger.debug("Fig hierarchy reloaded {} - resetting provider registry for {}", event.getClass(), this.getClass());
        registry.clear();
    }
}
