/*
 * Holds a capability's name and its set of scopes, parsed from a comma separated value. merge
 * combines two capabilities of the same name. equals and hashCode compare the name together with
 * the set of scopes.
 */
package renretia.license;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A licensed capability and its scope: the licence property's value, a comma separated list
 * (e.g. environment=developer). An empty scope means no limitations.
 */
public class Capability {

    private final String name;

    /**
     * The set drops duplicate scopes and keeps the order in which they were first seen.
     */
    private final Set<String> scopes = new LinkedHashSet<String>();

    public Capability(String name, String value) {
        this.name = name;
        if (value != null) {
            // For example, " a, ,b,a" gives the scopes [a, b]. A null or blank value gives none,
            // which means no limitations.
            for (String scope : value.split(",")) {
                if (!scope.trim().isEmpty()) {
                    scopes.add(scope.trim());
                }
            }
        }
    }

    public String getName() {
        return name;
    }

    public String getScope() {
        return String.join(",", scopes);
    }

    public boolean hasLimitations() {
        return !scopes.isEmpty();
    }

    public boolean containsScope(String scope) {
        return scopes.contains(scope);
    }

    /**
     * Merges two capabilities of the same name: the result has the scopes of both, and no
     * limitations if either has none. Capabilities of different names do not merge (null).
     */
    public static Capability merge(Capability a, Capability b) {
        if (!a.name.equals(b.name)) {
            return null;
        }
        // One side with no limitations makes the result unlimited. For example, merge(x="a", x="")
        // gives x with no scopes.
        if (!a.hasLimitations() || !b.hasLimitations()) {
            return new Capability(a.name, null);
        }
        // The scopes are joined and then parsed again, so the set removes repeats. For example,
        // "a,b" merged with "b,c" gives "a,b,c".
        return new Capability(a.name, a.getScope() + "," + b.getScope());
    }

    @Override
    public boolean equals(Object o) {
        // Set equality ignores order, so "a,b" equals "b,a" for the same name.
        return o instanceof Capability && name.equals(((Capability) o).name) && scopes.equals(((Capability) o).scopes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[]{name, scopes});
    }
}
