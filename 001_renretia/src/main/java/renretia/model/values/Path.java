package renretia.model.values;

import java.io.Serializable;

/**
 * A hierarchical path value such as "a/b/c". Breadcrumbs over a path filter cut the filter list
 * back to that level instead of removing the filter.
 */
public class Path implements Serializable {

    private String path;

    public Path() {
    }

    public Path(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Path && (path != null ? path.equals(((Path) o).path) : ((Path) o).path == null);
    }

    @Override
    public int hashCode() {
        return path != null ? path.hashCode() : 0;
    }

    @Override
    public String toString() {
        return path != null ? path : "";
    }
}
