/*
 * Translates between facet paths and their indexed form, which starts with a level number. trim
 * normalises a path, getLevel counts its separators, decode removes a level prefix that matches,
 * and encodeChildrenPrefix builds the prefix for the level below a path.
 */
package renretia.search.solr.facet.hierarchical;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Encodes the nodes of a hierarchical facet the way they are indexed: a document on path a/b/c
 * carries the values "0/a", "1/a/b" and "2/a/b/c", so each value starts with its level (the
 * number of separators in the path) and a facet.prefix of "&lt;level&gt;/&lt;path&gt;/" lists the
 * children of a node.
 */
public class HierarchicalFacetNodeEncoder {

    private final String separator;

    private final Pattern encodedPattern;

    /**
     * @param separator the separator between the levels of a path, and after the level number
     */
    public HierarchicalFacetNodeEncoder(String separator) {
        this.separator = separator;
        // The separator is quoted so that characters such as '.' or '|' match literally; group 1
        // holds the level digits and group 2 the rest.
        this.encodedPattern = Pattern.compile("^([0-9]+)" + Pattern.quote(this.separator) + "(.+)$");
    }

    /**
     * @param value an indexed value such as "2/a/b/c", or a plain path
     * @return the path, e.g. "a/b/c"; a value whose level number does not match its depth is
     * taken as a plain path, so "2019/reports" stays as it is
     */
    public String decode(String value) {
        Matcher m = encodedPattern.matcher(value);
        if (m.matches()) {
            String path = trim(m.group(2));
            // Accepts the prefix only when it equals the depth of what follows. For "2/a/b/c" the
            // path "a/b/c" has level 2, so the path is returned; for "2019/reports" the path
            // "reports" has level 0, so the whole value is kept.
            if (Integer.toString(getLevel(path)).equals(m.group(1))) {
                return path;
            }
        }
        return trim(value);
    }

    /**
     * @return the level of the path: 0 for a top node, -1 for the root ""
     */
    public int getLevel(String path) {
        String trimmed = trim(path);
        if (trimmed.isEmpty()) {
            return -1;
        }
        int level = 0;
        // Counts separators that do not overlap: "a/b/c" has two, which gives level 2.
        for (int i = trimmed.indexOf(separator); i >= 0; i = trimmed.indexOf(separator, i + separator.length())) {
            level++;
        }
        return level;
    }

    /**
     * @param path a node's path; "" for the root
     * @return the facet.prefix that selects the node's children, e.g. "2/a/b/" for "a/b" and "0/"
     * for the root
     */
    public String encodeChildrenPrefix(String path) {
        String trimmed = trim(path);
        // For "a/b" the level is 1, plus one gives "2/a/b/"; for the root, level -1 plus one gives
        // "0/".
        return (getLevel(trimmed) + 1) + separator + (trimmed.isEmpty() ? "" : trimmed + separator);
    }

    /**
     * Null becomes "", surrounding whitespace is trimmed, and then every leading and trailing
     * separator is removed, so "/a/b/" and " a/b " both give "a/b".
     */
    private String trim(String path) {
        String trimmed = path != null ? path.trim() : "";
        while (trimmed.startsWith(separator)) {
            trimmed = trimmed.substring(separator.length());
        }
        while (trimmed.endsWith(separator) && !trimmed.isEmpty()) {
            trimmed = trimmed.substring(0, trimmed.length() - separator.length());
        }
        return trimmed;
    }
}
