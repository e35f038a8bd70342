/*
 * Checks QueryFactoryImpl turning a Query into request parameters and query strings and back
 * again, cloning queries, and reading bad parameters. fullQuery fills nearly every part of a
 * query, so a round trip that keeps equals, hashCode and filter texts shows nothing was lost.
 * Other tests check what is left out of URLs, that clones are deep, and that unreadable values
 * fall back to defaults.
 */
package renretia.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import renretia.model.Filter;
import renretia.model.Query;
import renretia.model.Sort;
import renretia.model.values.Range;
import renretia.search.QueryFactory;

public class QueryFactoryImplTest {

    /**
     * JavaEncoder does the URL encoding for getQueryString.
     */
    private final QueryFactory factory = new QueryFactoryImpl(new JavaEncoder());

    private static Query fullQuery() {
        Query query = new Query();
        query.setValue("red shoes");
        // The value contains ";" and "|" and the filter is an exclude, to test escaping and the
        // exclude flag together.
        Filter<String> excluded = new Filter<>("colour", "red; or | blue", "Red");
        excluded.setExclude(true);
        query.addFilter(excluded);
        query.addFilter(new Filter<Range<Date>>("date", new Range<>(new Date(1324598400123L), null), "Since 2011"));
        Filter<String> partial = new Filter<>("title", "[sale]");
        partial.setMatch(Filter.Match.RIGHT_PARTIAL);
        partial.setOptional(Filter.Optional.VALUE);
        partial.setGroup(2);
        query.addFilter(partial);
        query.setPage(3);
        query.setResultsPerPage(25);
        query.setFacets("colour,size");
        query.setFields("id,title");
        query.getSorts().add(new Sort("price", Sort.Order.DESCENDING));
        query.setType(Query.Type.ALL_WORDS_MUST_MATCH);
        query.setGrouping(true);
        // Two values under one custom name, so their order must also survive the round trip.
        query.addCustomParameter("facet.field", "brand");
        query.addCustomParameter("facet.field", "size");
        query.addOtherParameter("excludeFacet", false);
        return query;
    }

    private static List<String> filterTexts(Query query) {
        List<String> texts = new ArrayList<>();
        query.getFilters().forEach(f -> texts.add(f.toString()));
        return texts;
    }

    @Test
    public void aQueryGoesToUrlParametersAndBackUnchanged() {
        Query query = fullQuery();

        Query fromMap = factory.fromParameters(factory.toParameters(query, false));
        assertEquals(query, fromMap);
        assertEquals(query.hashCode(), fromMap.hashCode());
        assertEquals(filterTexts(query), filterTexts(fromMap));

        // The URL-encoded query string, decoded as a servlet container does, gives the same query.
        Map<String, List<String>> decoded = new LinkedHashMap<>();
        // Splits on "&" and the first "=", then UTF-8 decodes each side, gathering repeated names
        // into arrays as a request parameter map would.
        for (String pair : factory.getQueryString(query, true).split("&")) {
            String[] nameAndValue = pair.split("=", 2);
            decoded.computeIfAbsent(URLDecoder.decode(nameAndValue[0], StandardCharsets.UTF_8), k -> new ArrayList<>())
                    .add(URLDecoder.decode(nameAndValue[1], StandardCharsets.UTF_8));
        }
        Map<String, String[]> requestParameters = new LinkedHashMap<>();
        decoded.forEach((name, values) -> requestParameters.put(name, values.toArray(new String[0])));
        assertEquals(query, factory.fromParameters(requestParameters));
        // Custom parameters appear under a "c." prefix, with repeated values in the order they
        // were added.
        assertArrayEquals(new String[]{"brand", "size"}, requestParameters.get("c.facet.field"));
        assertArrayEquals(new String[]{"3"}, requestParameters.get(Query.QueryParameter.PAGE.toString()));
    }

    @Test
    public void hiddenFiltersTransientParametersAndDefaultTextStayOutOfUrls() {
        Query query = new Query();
        // A match-all value marked as the default query must not appear in the URL.
        query.setValue("*:*");
        query.setDefaultQuery(true);
        Filter<String> hidden = new Filter<>("access", "public");
        hidden.setHidden(true);
        query.addFilter(hidden);
        query.addCustomParameter("facet.query", "{!key='x'}a:b");
        // The transient name is the prefixed URL name, so facet.query is left out; with the hidden
        // filter also left out, nothing remains.
        query.getTransientParameters().add("c.facet.query");

        assertEquals("", factory.getQueryString(query, true));
        // With an empty query string the URL is just "?".
        assertEquals("?", factory.getQueryURL(query));
    }

    @Test
    public void clonesAreDeepAndResetGoesBackToTheFirstPage() {
        Query query = fullQuery();
        Query clone = factory.cloneAndReset(query);

        // cloneAndReset goes back to page 1; setting page 3 again makes the clone equal, so
        // nothing else was reset.
        assertEquals(1, clone.getPage());
        clone.setPage(3);
        assertEquals(query, clone);

        // Changing the clone's filter and custom parameters leaves the original untouched, which
        // shows the clone copies them instead of sharing them.
        clone.getFilters().get(0).setExclude(false);
        clone.getCustomParameters().removeParameter("facet.field");
        assertNotEquals(query, clone);
        assertEquals("-colour", filterTexts(query).get(0).substring(0, 7));
        assertEquals(2, query.getCustomParameters().getParameterList().get(0).getValues().size());
    }

    @Test
    public void unreadableParametersAreSkipped() {
        Map<String, String[]> parameters = new LinkedHashMap<>();
        parameters.put("q", new String[]{"shoes"});
        parameters.put("page", new String[]{"two"});
        // A filter without a field separator is dropped, while size:42 is kept.
        parameters.put("f", new String[]{"no field separator", "size:42"});
        parameters.put("query-type", new String[]{"SOMETIMES"});

        Query query = factory.fromParameters(parameters);

        assertEquals("shoes", query.getValue().getActualAsString());
        // "two" is not a number, so the page stays at its default of 1.
        assertEquals(1, query.getPage());
        assertEquals(1, query.getFilters().size());
        assertEquals(Query.Type.DEFAULT, query.getType());
        // The unreadable page value is not kept as an other parameter either.
        assertFalse(query.getOtherParameters().hasParameter("page"));
    }
}
