/*
 * Wraps a role name as a value: two roles are equal when their names are equal or both null, so
 * roles can be found in lists and sets.
 */
package renretia.model.auth;

import java.io.Serializable;

/**
 * A role or group a user belongs to.
 */
public class Role implements Serializable {

    private String name;

    public Role(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Role && (name != null ? name.equals(((Role) o).name) : ((Role) o).name == null);
    }

    @Override
    public int hashCode() {
        return name != null ? name.hashCode() : 0;
    }

    @Override
    public String toString() {
        // Returns null when the role was built with a null name.
        return name;
    }
}
