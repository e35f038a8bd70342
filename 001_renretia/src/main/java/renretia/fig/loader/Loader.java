/*
 * Fig calls load from its constructor, and reload builds a fresh Fig, so every load fills an empty
 * Fig.
 */
package renretia.fig.loader;

import renretia.fig.Fig;

/**
 * Reads configuration nodes and adds them to a {@link Fig}.
 */
public interface Loader {

    void load(Fig fig);
}
