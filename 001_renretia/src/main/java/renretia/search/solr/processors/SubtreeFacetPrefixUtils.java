/*
 * Turns the filters on a hierarchical facet field into Solr facet.prefix values: each included
 * value is decoded to a path, and the encoder gives the prefix of that path's children.
 */
package renretia.search.solr.processors;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import renretia.model.Filter;
import renretia.search.solr.facet.hierarchical.HierarchicalFacetNodeEncoder;

/**
 * Works out which subtrees of a hierarchical facet to list for the filters applied to its field.
 */
public class SubtreeFacetPrefixUtils {

    /**
     * The first selector lists the top level, so the facet keeps its top nodes whatever is
     * selected. Each filter that includes a node (a plain path "a/b" or an indexed value "1/a/b")
     * then adds the selector of that node's children ("2/a/b/"). Exclude filters select nothing.
     *
     * @return the facet.prefix values, in that order and without duplicates
     */
    public static Set<String> compileSubtreeSelectors(List<Filter> filters, HierarchicalFacetNodeEncoder encoder) {

        // A LinkedHashSet keeps the order of insertion and drops repeats, e.g. filters "a/b" and
        // "1/a/b" both give "2/a/b/", which is kept once.
        Set<String> selectors = new LinkedHashSet<String>();
        selectors.add(encoder.encodeChildrenPrefix(""));

        for (Filter filter : filters) {
            // Exclude filters, null values and empty values add nothing.
            if (!filter.isExclude() && filter.getValue() != null && filter.getValue().getActualAsString().length() > 0) {
                String path = encoder.decode(filter.getValue().getActualAsString());
                selectors.add(encoder.encodeChildrenPrefix(path));
            }
        }
        return selectors;
    }
}
