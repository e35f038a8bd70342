/*
 * load resolves the root, walks it depth-first in sorted order and, for each .conf file, turns its
 * place into a node path, builds that chain of nodes with the file's values at the bottom and
 * hands it to Fig.add, which merges chains of the same top-level name. fileForConfig applies the
 * same naming rules the other way, from a node to its file. Equality and hashing use only the
 * location string, which is what makes Fig share one instance per location.
 */
package renretia.fig.loader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.fig.Config;
import renretia.fig.Fig;
import renretia.fig.util.FileUtils;

/**
 * Reads the .conf files below a root folder, given as a class path location or a file path. The
 * file conf/a/b/c.conf holds node a.b.c, written as "key: value" lines (java.util.Properties
 * syntax). A node's own file may also sit inside its folder (conf/a/a.conf for node a), and a
 * dotted file name stands for the nested node (conf/a/b.c.conf for node a.b.c).
 */
public class PropertiesLoader implements Loader {

    private static final Logger logger = LoggerFactory.getLogger(PropertiesLoader.class);

    private static final String SUFFIX = ".conf";

    private final String location;

    public PropertiesLoader(String location) {
        this.location = location;
    }

    @Override
    public void load(Fig fig) {
        load(fig, this);
    }

    /**
     * Reads the files into the Fig, marking the nodes as read by owner.
     */
    void load(Fig fig, Loader owner) {
        File root = FileUtils.getResourceAsFile(location);
        // A missing folder is not an error: the Fig just stays empty.
        if (root == null || !root.isDirectory()) {
            logger.warn("No configuration folder found at {}", location);
            return;
        }
        load(fig, owner, root, new ArrayList<>());
    }

    private void load(Fig fig, Loader owner, File folder, List<String> path) {
        File[] files = folder.listFiles();
        // listFiles gives null when the folder cannot be read; it is then skipped.
        if (files == null) {
            return;
        }
        // Sorting fixes the read order, and so which file wins a key: folder a sorts before
        // a.conf, so conf/a.conf is read after everything in conf/a, conf/a/a.conf included, and
        // its values win.
        Arrays.sort(files);
        for (File file : files) {
            String name = file.getName();
            // A folder adds its name to the path; files not ending in .conf are ignored.
            if (file.isDirectory()) {
                List<String> folderPath = new ArrayList<>(path);
                folderPath.add(name);
                load(fig, owner, file, folderPath);
            } else if (name.endsWith(SUFFIX)) {
                String base = name.substring(0, name.length() - SUFFIX.length());
                List<String> nodePath = new ArrayList<>(path);
                // a/a.conf holds the values of node a itself.
                if (path.isEmpty() || !base.equals(path.get(path.size() - 1))) {
                    nodePath.addAll(Arrays.asList(base.split("\\.")));
                }
                // Each file yields its own chain from the top-level node, which add merges into
                // the Fig.
                fig.add(read(file, nodePath, owner));
            }
        }
    }

    /**
     * Builds the chain of nodes from the top-level one down to the file's node, which gets the
     * file's values.
     */
    private Config read(File file, List<String> path, Loader owner) {
        // Every node of the chain, not only the last, is marked with owner.
        Config top = new Config(path.get(0), owner);
        Config config = top;
        for (String segment : path.subList(1, path.size())) {
            Config extension = new Config(segment, owner);
            config.extend_with(extension);
            config = extension;
        }
        // Keeps the keys in the order of the file.
        Map<String, String> entries = new LinkedHashMap<>();
        // Properties.load stores each entry through put, so overriding put records entries in file
        // order; a key repeated in the file keeps its first position and its last value.
        Properties properties = new Properties() {
            @Override
            public synchronized Object put(Object key, Object value) {
                entries.put((String) key, (String) value);
                return super.put(key, value);
            }
        };
        try (InputStream in = new FileInputStream(file)) {
            properties.load(in);
        } catch (IOException e) {
            // An unreadable file is only logged, and the node still gets whatever entries were
            // read before the failure.
            logger.error("Unable to read configuration file {}", file.getAbsolutePath(), e);
        }
        for (Map.Entry<String, String> entry : entries.entrySet()) {
            config.set(entry.getKey(), entry.getValue());
        }
        logger.debug("Read configuration {} from {}", config, file);
        // The top node is returned so the caller adds the whole chain at once.
        return top;
    }

    /**
     * The file the node is read from: the first that exists of root/a/b/c.conf, root/a/b/c/c.conf
     * and the dotted names root/a/b.c.conf, root/a.b.c.conf; root/a/b/c.conf if none does.
     */
    public File fileForConfig(Config config) {
        File root = FileUtils.getResourceAsFile(location);
        // The path includes the top-level name, so node a.b.c gives [a, b, c].
        String[] path = config.path();
        File folder = root;
        for (int i = 0; i < path.length - 1; i++) {
            folder = new File(folder, path[i]);
        }
        File file = new File(folder, path[path.length - 1] + SUFFIX);
        List<File> candidates = new ArrayList<>();
        candidates.add(file);
        candidates.add(new File(new File(folder, path[path.length - 1]), path[path.length - 1] + SUFFIX));
        // Dotted names join the last segments inside the folder of the rest: for a.b.c,
        // root/a/b.c.conf, then root/a.b.c.conf; a top-level node has none.
        for (int i = path.length - 2; i >= 0; i--) {
            File dottedFolder = root;
            for (int j = 0; j < i; j++) {
                dottedFolder = new File(dottedFolder, path[j]);
            }
            candidates.add(new File(dottedFolder, String.join(".", Arrays.asList(path).subList(i, path.length)) + SUFFIX));
        }
        for (File candidate : candidates) {
            if (candidate.isFile()) {
                return candidate;
            }
        }
        // With no existing candidate, the plain nested path is returned even though no file is
        // there.
        return file;
    }

    @Override
    public boolean equals(Object o) {
        // Only the location matters, so loaders for the same string are interchangeable as Fig
        // keys.
        return o instanceof PropertiesLoader && location.equals(((PropertiesLoader) o).location);
    }

    @Override
    public int hashCode() {
        return location.hashCode();
    }

    @Override
    public String toString() {
        return location;
    }
}
