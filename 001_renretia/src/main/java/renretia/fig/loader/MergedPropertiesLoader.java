/*
 * load hands this loader as owner to each PropertiesLoader, so nodes from all folders report it,
 * and Fig caches one instance per combination through this loader's equality over the whole list.
 */
package renretia.fig.loader;

import java.util.Arrays;
import java.util.List;

import renretia.fig.Fig;

/**
 * Reads the primary loader's files, then those of each further loader in turn; a later file's
 * values replace earlier ones of the same node and key. Every node answers with this loader.
 */
public class MergedPropertiesLoader implements Loader {

    private final PropertiesLoader primaryLoader;

    private final List<PropertiesLoader> loaders;

    public MergedPropertiesLoader(PropertiesLoader primaryLoader, PropertiesLoader... loaders) {
        this.primaryLoader = primaryLoader;
        // A fixed-size view of the varargs array.
        this.loaders = Arrays.asList(loaders);
    }

    public PropertiesLoader getPrimaryLoader() {
        return primaryLoader;
    }

    @Override
    public void load(Fig fig) {
        // Primary first, then the rest in argument order: when two loaders set the same key of the
        // same node, the one listed later wins.
        primaryLoader.load(fig, this);
        for (PropertiesLoader loader : loaders) {
            loader.load(fig, this);
        }
    }

    @Override
    public boolean equals(Object o) {
        // Order counts: the same loaders in another order are not equal and get their own Fig.
        return o instanceof MergedPropertiesLoader && primaryLoader.equals(((MergedPropertiesLoader) o).primaryLoader)
                && loaders.equals(((MergedPropertiesLoader) o).loaders);
    }

    @Override
    public int hashCode() {
        return 31 * primaryLoader.hashCode() + loaders.hashCode();
    }

    @Override
    public String toString() {
        return primaryLoader + " " + loaders;
    }
}
