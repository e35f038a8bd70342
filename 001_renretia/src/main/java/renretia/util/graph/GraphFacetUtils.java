/*
 * Turns a facet with nested related filters into a weighted graph: every filter at every level
 * becomes a node named by its field and value, and every filter-to-related-filter link becomes an
 * edge. Two sets of seen node and edge keys, shared across the recursion, keep duplicates out, and
 * the facet's top-level filters are added first so that their weights win.
 */
package renretia.util.graph;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import renretia.model.Facet;
import renretia.model.FacetFilter;
import renretia.model.graph.Graph;

/**
 * Builds graphs from facets whose filters have related filters, such as pivot facets.
 */
public class GraphFacetUtils {

    /**
     * Makes one node per distinct field and value, with the value's display as its label, and one
     * edge from each filter to each of its related filters, at every level. A node or edge met
     * again is not added again: a node takes its weight from its first appearance, the facet's own
     * filters coming first, and an edge takes the weight of the related filter it first led to.
     *
     * @param facet      the facet
     * @param measure    the fact of the filters to use as weight (its first value); null, or a
     *                   filter without that fact, uses the filter's count
     * @param undirected when true, an edge whose reverse is already in the graph is left out
     * @return the graph
     */
    public static Graph fromFacet(Facet facet, String measure, boolean undirected) {
        Graph graph = new Graph();
        // Node keys are the ids from id(); edge keys are "source\ntarget", so the reverse of an
        // edge can be looked up.
        Set<String> nodes = new HashSet<String>();
        Set<String> edges = new HashSet<String>();

        // All top-level nodes are added before any recursion, so a value that also appears deeper
        // keeps its top-level weight.
        for (FacetFilter filter : facet.getFilters()) {
            addNode(graph, nodes, filter, measure);
        }

        for (FacetFilter filter : facet.getFilters()) {
            addEdges(graph, nodes, edges, filter, measure, undirected);
        }

        return graph;
    }

    private static void addEdges(Graph graph, Set<String> nodes, Set<String> edges, FacetFilter filter, String measure, boolean undirected) {
        if (!filter.hasRelatedFilters()) {
            return;
        }

        // The edge source is this filter's node, already added by the caller or by fromFacet.
        String source = id(filter);

        for (FacetFilter related : (List<FacetFilter>) filter.getRelatedFilters()) {
            // The target node is added before its edge, so every edge refers to a node in the
            // graph.
            addNode(graph, nodes, related, measure);

            String target = id(related);

            // With undirected, A to B stops a later B to A from being added; edges.add also
            // returns false for a repeat of the same direction.
            if (!(undirected && edges.contains(target + "\n" + source)) && edges.add(source + "\n" + target)) {
                graph.addEdge(new Graph.Edge(source, target, weight(related, measure)));
            }

            // Depth-first: the related filter's own related filters are linked before the next
            // sibling.
            addEdges(graph, nodes, edges, related, measure, undirected);
        }
    }

    private static void addNode(Graph graph, Set<String> nodes, FacetFilter filter, String measure) {
        if (nodes.add(id(filter))) {
            // The node is created only the first time its id is seen; its label is the value's
            // display.
            graph.addNode(new Graph.Node(id(filter), filter.getValue().getDisplay(), weight(filter, measure)));
        }
    }

    /**
     * @return the field and the value's text, e.g. "author:Smith"
     */
    private static String id(FacetFilter filter) {
        return filter.getField() + ":" + filter.getValue().getActualAsString();
    }

    private static double weight(FacetFilter filter, String measure) {
        // Uses the first value of the named fact when it is a number, e.g. facts {"sum": [12.5]}
        // with measure "sum" gives 12.5; otherwise falls back to the count.
        List<Object> values = measure != null ? filter.getFacts().get(measure) : null;
        if (values != null && !values.isEmpty() && values.get(0) instanceof Number) {
            return ((Number) values.get(0)).doubleValue();
        }
        return filter.getCount();
    }
}
