/*
 * Fig instances are cached per loader in a static map, so equal loaders share one configuration,
 * and reading happens in the constructor. Lookups go through get, which resolves the first path
 * segment among the top-level nodes and the rest through Config.extension. configure walks a
 * target's class hierarchy and fills annotated fields from get, or from the single node given to
 * with. reload swaps in a freshly read node map, so objects already configured keep their old
 * values until configured again.
 */
package renretia.fig;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.fig.annotation.Configure;
import renretia.fig.loader.Loader;

/**
 * The configuration: the top-level {@link Config} nodes read by a {@link Loader}. There is one
 * Fig per loader; {@link #reload()} reads the loader again.
 */
public class Fig {

    private static final Logger logger = LoggerFactory.getLogger(Fig.class);

    /**
     * Keyed by Loader equality: PropertiesLoader compares locations, so two loaders for the same
     * location map to the same Fig.
     */
    private static final Map<Loader, Fig> instances = new ConcurrentHashMap<>();

    private final Loader loader;

    /**
     * Replaced as a whole by reload, after the new map is fully read; volatile so other threads
     * see the new map once it is assigned.
     */
    private volatile Map<String, Config> configs = new ConcurrentHashMap<>();

    /**
     * The node @Configure.Value fields without a "with" read from; only set by {@link #with(Config)}.
     */
    private Config defaultConfig;

    private Fig(Loader loader) {
        this.loader = loader;
        // A null loader, as from with, gives an empty Fig filled only through add.
        if (loader != null) {
            loader.load(this);
        }
    }

    /**
     * The Fig of the given loader, read on first use.
     */
    public static Fig getInstance(Loader loader) {
        // The constructor reads the configuration inside computeIfAbsent, so the first caller for
        // a loader pays for the read and later callers get the same instance.
        return instances.computeIfAbsent(loader, Fig::new);
    }

    /**
     * A Fig over the single given config, for filling @Configure.Value fields from it.
     */
    public static Fig with(Config config) {
        Fig fig = new Fig(null);
        fig.defaultConfig = config;
        fig.add(config);
        return fig;
    }

    /**
     * The node at the given path (top-level name first), or null if there is none.
     */
    public Config get(String... path) {
        if (path.length == 0) {
            return null;
        }
        Config config = configs.get(path[0]);
        // get("a", "b") takes top-level a, then its extension b; get("a") asks a for an empty path
        // and gets a itself.
        return config != null ? config.extension(Arrays.copyOfRange(path, 1, path.length)) : null;
    }

    /**
     * Adds a top-level node, merging it into the node of the same name if there is one.
     */
    public void add(Config config) {
        // putIfAbsent keeps the first node of a name; a later one only adds or replaces values and
        // extensions within it.
        Config existing = configs.putIfAbsent(config.getName(), config);
        if (existing != null) {
            existing.merge(config);
        }
    }

    /**
     * Reads the configuration again from the loader, replacing what was read before.
     */
    public void reload() {
        if (loader != null) {
            // A throwaway Fig reads the loader and only its map is kept, so the registry still
            // holds this instance; nodes put in through add since loading are dropped.
            configs = new Fig(loader).configs;
            logger.debug("Reloaded configuration from {}", loader);
        }
    }

    /**
     * Sets the target's fields annotated with {@link Configure} or {@link Configure.Value}, including
     * static and inherited ones. A field whose node or key is not configured keeps its value.
     */
    public void configure(Object target) {
        // Superclass fields are visited after the target's own, up to but not including Object.
        for (Class<?> clazz = target.getClass(); clazz != null && clazz != Object.class; clazz = clazz.getSuperclass()) {
            for (Field field : clazz.getDeclaredFields()) {
                Configure configure = field.getAnnotation(Configure.class);
                Configure.Value configureValue = field.getAnnotation(Configure.Value.class);
                try {
                    // A field with both annotations is handled as @Configure only.
                    if (configure != null) {
                        // with is split at dots: "a.b" looks up node b under top-level a. A
                        // missing node leaves the field as it was; a field that cannot hold a
                        // Config makes field.set throw IllegalArgumentException, which is logged.
                        Config config = get(configure.with().split("\\."));
                        if (config != null) {
                            set(field, target, config);
                        }
                    } else if (configureValue != null) {
                        // An empty with means defaultConfig, which only a Fig from with has; in a
                        // Fig from getInstance such a field is left alone.
                        Config config = configureValue.with().isEmpty() ? defaultConfig : get(configureValue.with().split("\\."));
                        String name = configureValue.name().isEmpty() ? field.getName() : configureValue.name();
                        // has, not value, decides, because value would give an empty Value for a
                        // missing key and overwrite the field with it.
                        if (config != null && config.has(name)) {
                            set(field, target, convert(field.getType(), config.value(name)));
                        }
                    }
                } catch (IllegalAccessException | IllegalArgumentException e) {
                    // NumberFormatException is an IllegalArgumentException: the field keeps its value.
                    logger.warn("Unable to configure field {} of {}", field.getName(), clazz.getName(), e);
                }
            }
        }
    }

    private static void set(Field field, Object target, Object value) throws IllegalAccessException {
        // setAccessible lets private fields be written.
        field.setAccessible(true);
        // Static fields are written with a null target, so configuring any one instance sets them
        // for the whole class.
        field.set(Modifier.isStatic(field.getModifiers()) ? null : target, value);
    }

    private static Object convert(Class<?> type, Value value) {
        // Boxed results are unboxed by Field.set for primitive fields: " 8080 " bound to an int
        // field becomes 8080.
        if (type == int.class || type == Integer.class) {
            return value.as_int();
        } else if (type == long.class || type == Long.class) {
            return value.as_long();
        } else if (type == boolean.class || type == Boolean.class) {
            return value.as_boolean();
        } else if (type == Value.class) {
            return value;
        }
        // Any other field type gets the text; a field that cannot hold a String makes Field.set
        // throw IllegalArgumentException, which configure logs.
        return value.as_string();
    }
}
