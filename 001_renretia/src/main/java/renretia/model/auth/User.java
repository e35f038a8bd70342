/*
 * Holds an identity whose equality and hash use only id and domain, so name, roles and context can
 * change without moving a user in a set or map. The context is transient, so it is dropped when
 * the user is serialized, and getDetails then gives an empty map.
 */
package renretia.model.auth;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * An authenticated user: an id, an optional display name and domain, roles, and the context the
 * authentication left (e.g. the Spring authentication details). Users with the same id and domain
 * are equal.
 */
public class User implements Serializable {

    private String id;
    private String name;
    private String domain;
    /**
     * Returned live by getRoles, so callers adding to that list change the user directly.
     */
    private List<Role> roles = new ArrayList<Role>();
    private transient Object context;

    public User(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /**
     * @return the display name, or null when none was mapped
     */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public List<Role> getRoles() {
        return roles;
    }

    public void addRole(Role role) {
        roles.add(role);
    }

    public void setContext(Object context) {
        this.context = context;
    }

    /**
     * @return the context when it is a map of details, otherwise no details (an empty map)
     */
    public Map getDetails() {
        // Raw Map cast with no check of key or value types; any other context, null included,
        // gives the immutable empty map.
        return context instanceof Map ? (Map) context : Collections.emptyMap();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof User)) {
            return false;
        }
        User that = (User) o;
        return Objects.equals(id, that.id) && Objects.equals(domain, that.domain);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, domain);
    }

    @Override
    public String toString() {
        // Gives domain, one backslash, then id, e.g. domain corp and id jo give corp\jo; without a
        // domain it is the id alone, or "null" when the id is null.
        return domain != null ? domain + "\\" + id : String.valueOf(id);
    }
}
