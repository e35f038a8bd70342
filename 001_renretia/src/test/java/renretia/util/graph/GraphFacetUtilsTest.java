/*
 * Checks that GraphFacetUtils.fromFacet turns a pivot facet into a graph. Each top-level filter
 * becomes a node with the id field:value. Each related filter becomes an edge from its parent's
 * node to its own. Weights are filter counts unless a fact name is given, in which case that
 * fact's value is used. The undirected flag folds the two opposite edges of a pair into one.
 */
package renretia.util.graph;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import renretia.model.Facet;
import renretia.model.FacetFilter;
import renretia.model.Value;
import renretia.model.graph.Graph;

public class GraphFacetUtilsTest {

    /**
     * Count and the "price-sum" fact are set to different numbers, so each assertion shows which
     * one a weight came from.
     */
    private static FacetFilter<String> filter(String value, long count, long price) {
        FacetFilter<String> filter = new FacetFilter<>();
        filter.setField("tag");
        filter.setValue(new Value<>(value));
        filter.setCount(count);
        filter.getFacts().addValue("price-sum", price);
        return filter;
    }

    @Test
    public void aPivotFacetBecomesNodesAndWeightedEdges() {
        // A pivot of a field on itself: each tag with the tags it occurs with.
        FacetFilter<String> a = filter("a", 10, 100);
        FacetFilter<String> b = filter("b", 6, 60);
        a.addRelatedFilter(filter("b", 4, 40));
        b.addRelatedFilter(filter("a", 4, 40));
        Facet facet = new Facet();
        facet.addFilter(a);
        facet.addFilter(b);

        // With no fact name: node b weighs its count 6, and edge a to b weighs the related count
        // 4. There are two edges because b also lists a.
        Graph directed = GraphFacetUtils.fromFacet(facet, null, false);
        assertEquals(2, directed.getNodes().size());
        assertEquals("tag:b", directed.getNodes().get(1).getId());
        assertEquals(6, directed.getNodes().get(1).getWeight(), 0);
        assertEquals(2, directed.getEdges().size());
        assertEquals("tag:a", directed.getEdges().get(0).getSource());
        assertEquals("tag:b", directed.getEdges().get(0).getTarget());
        assertEquals(4, directed.getEdges().get(0).getWeight(), 0);

        // With "price-sum", node a weighs 100 instead of 10 and the edge 40 instead of 4.
        // Undirected, a-b and b-a become a single edge.
        Graph undirected = GraphFacetUtils.fromFacet(facet, "price-sum", true);
        assertEquals(1, undirected.getEdges().size());
        assertEquals(40, undirected.getEdges().get(0).getWeight(), 0);
        assertEquals(100, undirected.getNodes().get(0).getWeight(), 0);
    }
}
