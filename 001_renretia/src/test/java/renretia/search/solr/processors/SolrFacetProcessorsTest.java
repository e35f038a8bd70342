/*
 * Runs the Solr facet processors around a real search of the sample collection. On the request
 * side, a processor rewrites the query before the search: it adds date range facet queries, or
 * swaps a hierarchical field facet for per-level prefix facets. On the response side, the date
 * range processor turns the returned facet queries back into one date facet. Each processor has to
 * be configured with its field, and the subtree one also needs its platform and init(), before it
 * is used.
 */
package renretia.search.solr.processors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static renretia.search.solr.SolrTestPlatforms.query;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import renretia.model.Facet;
import renretia.model.FacetFilter;
import renretia.model.Filter;
import renretia.model.Query;
import renretia.model.Response;
import renretia.model.messages.Group;
import renretia.platform.Platform;
import renretia.search.solr.SolrTestPlatforms;

/**
 * The Solr facet processors (date ranges, subtree prefixes) on a real search of the sample
 * collection.
 */
public class SolrFacetProcessorsTest {

    @Test
    public void dateRangeFacets() {
        Platform platform = SolrTestPlatforms.platform("platforms.solr");

        // Adds its date range entries to the query's facet.query values. With the one category
        // query already there, the total is six.
        SolrDateRangeFacetQueries queries = new SolrDateRangeFacetQueries();
        queries.setParameterValue("field", "published");
        Query query = query("*:*");
        query.addCustomParameter("facet.query", "category:Classics");
        queries.process(query);
        assertEquals(6, query.getCustomParameters().get("facet.query").getValues().size());

        // The search has to run after queries.process so that the added entries reach Solr.
        Response response = platform.search(query);
        SolrDateRangeFacetResponse dates = new SolrDateRangeFacetResponse();
        // Configured with the same field as the query side; the facet id is built from it as
        // "SolrDateRangeFacet-published".
        dates.setParameterValue("field", "published");
        dates.process(response);

        Facet facet = response.getFacet("SolrDateRangeFacet-published");
        assertEquals("date", facet.getParameters().getParameterStringValue("type"));
        List<String> displays = new ArrayList<>();
        for (FacetFilter f : facet.getFilters()) {
            displays.add(f.getValue().getDisplay());
            assertEquals("published", f.getField());
        }
        // The labels come back in the order asserted here: the most recent ranges first and the
        // open-ended oldest one last, at index 5.
        assertEquals("Last 7 days", displays.get(0));
        assertEquals("Last 30 days", displays.get(1));
        assertEquals("This year", displays.get(2));
        assertTrue(displays.get(5), displays.get(5).endsWith(" and older"));
        // Sample documents 2 and 20 days old; twelve published before the year three years ago
        assertEquals(1L, facet.getFilters().get(0).getCount());
        assertEquals(2L, facet.getFilters().get(1).getCount());
        assertEquals(12L, facet.getFilters().get(5).getCount());

        // The date range entries are taken out of the facet queries
        Group group = (Group) response.getMessages("FACET_QUERIES").get(0);
        // After processing, the FACET_QUERIES group is left with no values.
        assertEquals(0, group.getValues().size());
    }

    @Test
    public void subtreeFacetPrefixes() {
        Platform platform = SolrTestPlatforms.platform("platforms.solr");

        // Taken from the injector; field and platform are set before init(), and init() runs
        // before change().
        SubtreeFacetPrefixProcessor processor = SolrTestPlatforms.injector().getInstance(SubtreeFacetPrefixProcessor.class);
        processor.setParameterValue("field", "category_path");
        processor.setParameterValue("platform", platform);
        processor.init();

        Query query = query("*:*");
        query.setFacets("category_path,category");
        // The selected node is "1/Books/Fiction", so its children are asked for at level 2.
        query.addFilter(new Filter<String>("category_path", "1/Books/Fiction"));
        // change() returns the query that is actually searched.
        Response response = platform.search(processor.change(query));

        assertNull("the whole field is no longer asked for", response.getFacet("category_path"));
        // The plain category facet is left as it was and still returns its eight values.
        assertEquals(8, response.getFacet("category").getFilters().size());
        // category_path-0 holds the top level and category_path-1 holds the children of the
        // selected node.
        assertEquals(3, response.getFacet("category_path-0").getFilters().size());
        List<FacetFilter> fiction = response.getFacet("category_path-1").getFilters();
        assertEquals(3, fiction.size());
        for (FacetFilter f : fiction) {
            assertTrue(f.getValue().getActualAsString(), f.getValue().getActualAsString().startsWith("2/Books/Fiction/"));
        }
    }
}
