/*
 * Immutable holder of a path string, kept whole with its separators. toString turns a null path
 * into "" so display code never prints "null".
 */
package renretia.model.values;

import java.io.Serializable;

/**
 * A hierarchical path value such as "a/b/c". Breadcrumbs over a path filter cut the filter list
 * back to that level instead of removing the filter.
 */
public class Path implements Serializable {

    private final String path;

    public Path(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    @Override
    public String toString() {
        return path != null ? path : "";
    }
}
