/*
 * Nodes form a tree through the extensions map and a parent link, which path, toString and
 * getLoader walk upward. The loader builds one chain of nodes per file and Fig.add merges chains
 * of the same top-level name, so extend_with and merge decide which values win when files overlap:
 * the node merged in last replaces values of the same key. Lookups never create nodes: value gives
 * a throwaway empty Value and extension gives null.
 */
package renretia.fig;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import renretia.fig.loader.Loader;

/**
 * A node of the configuration tree. It holds the key/value pairs of one .conf file and its
 * extensions, the nodes below it: node a.b.c is extension "c" of extension "b" of the top-level
 * node "a".
 */
public class Config {

    private final String name;

    /**
     * Insertion-ordered, so values and map list keys in file order; a key set again keeps its
     * first position.
     */
    private final Map<String, Value> values = new LinkedHashMap<>();

    private final Map<String, Config> extensions = new LinkedHashMap<>();

    /**
     * Set only when extend_with adds this node under another; null for top-level nodes.
     */
    private Config parent;

    private Loader loader;

    public Config(String name) {
        this(name, null);
    }

    public Config(String name, Loader loader) {
        this.name = name;
        this.loader = loader;
    }

    public String getName() {
        return name;
    }

    /**
     * The loader this node was read by. A node added later without one answers with the loader
     * of the node it extends.
     */
    @JsonIgnore
    public Loader getLoader() {
        // Climbs until a node with its own loader is found; a node from Config(name) with no
        // parent returns null.
        if (loader == null && parent != null) {
            return parent.getLoader();
        }
        return loader;
    }

    public boolean has(String key) {
        return values.containsKey(key);
    }

    /**
     * The value of the key, or an empty value when the key is not configured.
     */
    public Value value(String key) {
        Value value = values.get(key);
        // The empty value is not stored, so has still answers false afterwards.
        return value != null ? value : new Value(key, "");
    }

    public Collection<Value> values() {
        // A live view of the map, not a copy.
        return values.values();
    }

    public void set(String key, String value) {
        values.put(key, new Value(key, value));
    }

    /**
     * This node's values by key, in the order they were read.
     */
    public Map<String, Value> map() {
        return map(false);
    }

    /**
     * This node's values by key. With recursive set, the values of every node below are added
     * too, their keys prefixed with the extension path ("child.key").
     */
    public Map<String, Value> map(boolean recursive) {
        Map<String, Value> map = new LinkedHashMap<>(values);
        if (recursive) {
            for (Config extension : extensions.values()) {
                // Keys are prefixed with the extension name relative to this node, nested ones
                // gathering every name on the way: under a, key y of node a.b.c appears as
                // "b.c.y". An extension key equal to one of this node's own keys replaces it in
                // the result.
                extension.map(true).forEach((key, value) -> map.put(extension.name + "." + key, value));
            }
        }
        return map;
    }

    /**
     * The node at the given path below this one, or null if there is none.
     */
    public Config extension(String... path) {
        Config config = this;
        for (String segment : path) {
            // An empty path returns this node itself, which Fig.get relies on for top-level
            // lookups.
            config = config.extensions.get(segment);
            if (config == null) {
                return null;
            }
        }
        return config;
    }

    /**
     * Adds the given node below this one. If a node of that name is already there, the given
     * node's values and extensions are merged into it, its values replacing those of the same key.
     */
    public void extend_with(Config config) {
        Config existing = extensions.get(config.name);
        if (existing == null) {
            // The given node is taken into the tree as it is, not copied, and from now on reports
            // this node as its parent.
            config.parent = this;
            extensions.put(config.name, config);
        } else {
            // The existing node keeps its parent and loader; only values and extensions come over.
            existing.merge(config);
        }
    }

    void merge(Config config) {
        values.putAll(config.values);
        // Each extension goes through extend_with, so a same-named one is merged a level further
        // down and a new one is moved into this tree.
        for (Config extension : new ArrayList<>(config.extensions.values())) {
            extend_with(extension);
        }
    }

    /**
     * The names from the top-level node down to this one.
     */
    public String[] path() {
        List<String> path = new LinkedList<>();
        for (Config config = this; config != null; config = config.parent) {
            // Prepending while climbing gives top-first order: node c below b below a gives [a, b,
            // c], and toString gives "a.b.c".
            path.add(0, config.name);
        }
        return path.toArray(new String[0]);
    }

    @Override
    public String toString() {
        return String.join(".", path());
    }
}
