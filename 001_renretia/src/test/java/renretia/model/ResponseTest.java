/*
 * Checks how Response derives paging from the hit count and the query's page size, and how it
 * keeps facets and selects messages.
 */
package renretia.model;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;

import org.junit.Test;

import renretia.model.messages.Message;

public class ResponseTest {

    @Test
    public void pagingFollowsHitsAndResultsPerPage() {
        Query query = new Query();
        query.setResultsPerPage(10);
        query.setPage(3);
        Response response = new Response();
        response.setQuery(query);

        // 95 hits at 10 per page round up to 10 pages. Page 3 starts at offset (3 - 1) * 10 = 20,
        // so pages count from 1.
        response.setHits(new Value<>(95L));
        assertEquals(10, response.getLastPage());
        assertEquals(20, query.getOffset());

        // 90 divides evenly into 9 pages with no empty tenth page. 0 hits gives a last page of 0,
        // not 1.
        response.setHits(new Value<>(90L));
        assertEquals(9, response.getLastPage());

        response.setHits(new Value<>(0L));
        assertEquals(0, response.getLastPage());
    }

    @Test
    public void facetsKeepTheirOrderAndMessagesAreSelectedByType() {
        Response response = new Response();
        for (String id : new String[]{"size", "colour", "brand"}) {
            Facet facet = new Facet();
            facet.setId(id);
            response.addFacet(facet);
        }
        // The facets are keyed by id and come back in the order they were added, not in sorted
        // order.
        assertEquals("[size, colour, brand]", new ArrayList<>(response.getFacets().keySet()).toString());

        Message<String> spelling = new Message<>();
        spelling.setType("spelling");
        Message<String> warning = new Message<>();
        warning.setType("WARN");
        response.addMessage(spelling);
        response.addMessage(warning);

        assertEquals(2, response.getMessages().size());
        // Passing several types returns messages of any of them; "stats" simply matches nothing.
        // An unknown type gives an empty list, not null.
        assertEquals(1, response.getMessages("WARN", "stats").size());
        assertEquals(0, response.getMessages("FACET_QUERIES").size());
    }
}
