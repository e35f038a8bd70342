/*
 * Expands the licence property "all" into a list of the application's restricted capabilities,
 * each with no limitations.
 */
package renretia.license;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A licence property that stands for several capabilities: "all" grants every capability the
 * application restricts.
 */
public class ExpandableCapability {

    private static final String ALL = "all";

    /**
     * Each of these names is granted without scope limits when "all" is expanded.
     */
    private static final String[] RESTRICTED_CAPABILITIES = {"solr", "workflow", "security"};

    private ExpandableCapability() {
    }

    public static boolean isExpandable(String name) {
        return ALL.equals(name);
    }

    /**
     * Any name other than "all" gives an empty collection, not null. The returned list is new on
     * each call and the caller may change it.
     */
    public static Collection<Capability> expandCapability(String name) {
        Collection<Capability> capabilities = new ArrayList<Capability>();
        if (isExpandable(name)) {
            for (String capability : RESTRICTED_CAPABILITIES) {
                capabilities.add(new Capability(capability, null));
            }
        }
        return capabilities;
    }
}
