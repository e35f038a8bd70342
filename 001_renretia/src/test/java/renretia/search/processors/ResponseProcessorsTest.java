/*
 * Exercises the response processors by building a response, setting a processor's parameters
 * through the run helper and passing both to the inherited processorService, then asserting on
 * facets, filters and result fields. The facet helper builds facets whose filter counts rise from
 * 1 in argument order. The displays helper turns a facet back into its display strings, so a whole
 * filter order compares as one list. Most cases start from createResponse, which as the assertions
 * read it holds facets foo and bar of ten filters each plus matching results, or from
 * getTestResult. Each assertion traces a concrete count or order through one processor.
 */
package renretia.search.processors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import renretia.model.Facet;
import renretia.model.FacetFilter;
import renretia.model.Field;
import renretia.model.Response;
import renretia.model.Result;
import renretia.model.Value;
import renretia.model.Query;
import renretia.processor.Processor;
import renretia.search.processors.query.QueryLoggingProcessor;
import renretia.search.processors.response.ConcatenateFields;
import renretia.search.processors.response.DateFacetIntervalProcessor;
import renretia.search.processors.response.FacetFilterSortByCount;
import renretia.search.processors.response.FacetFilterSortByValue;
import renretia.search.processors.response.FacetFilterValueMappingProcessor;
import renretia.search.processors.response.FacetParameterProcessor;
import renretia.search.processors.response.FacetSortProcessor;
import renretia.search.processors.response.FallbackFieldValue;
import renretia.search.processors.response.HostNameExtractor;
import renretia.search.processors.response.IntegerFacetIntervalProcessor;
import renretia.search.processors.response.LocaliseValues;
import renretia.search.processors.response.RemoveFacetFiltersByRegex;
import renretia.search.processors.response.RenameFacetFilterProcessor;
import renretia.search.processors.response.ReplaceFieldValue;
import renretia.search.processors.response.ReplaceFilterValue;
import renretia.search.processors.response.ResponseLoggingProcessor;
import renretia.search.processors.response.ResultGroupProcessor;

/**
 * The response processor families, run through the processor service (setup, before/init,
 * change, after/done, shutdown) on hand-built responses.
 */
public class ResponseProcessorsTest extends ProcessorTest<String> {

    /**
     * Takes the parameters as name, value pairs, so an odd count ends in an
     * ArrayIndexOutOfBoundsException before anything runs. Values are set on the processor
     * instance itself, so they stay set when that instance is run again, which the grouping test
     * relies on.
     */
    private Response run(Processor<Response> processor, Response response, String... parameters) {
        for (int i = 0; i < parameters.length; i += 2) {
            processor.setParameterValue(parameters[i], parameters[i + 1]);
        }
        // Returns whatever the service returns; the logging test compares it with the response
        // passed in.
        return processorService.run(response, processor);
    }

    /**
     * Lists display strings in filter order, so a list's toString such as "[1, 3, 10]" checks both
     * the values and their order in one assertion.
     */
    private static List<String> displays(Facet facet) {
        List<String> displays = new ArrayList<>();
        for (FacetFilter filter : facet.getFilters()) {
            displays.add(filter.getValue().getDisplay());
        }
        return displays;
    }

    /**
     * Builds a facet whose id and field are both the given name, with one filter per value in
     * argument order.
     */
    private static Facet facet(String id, Serializable... actuals) {
        Facet facet = new Facet();
        facet.setId(id);
        facet.setField(id);
        // Counts start at one and rise by one per value, so facet("rating", "5", "1") gives "5"
        // count 1 and "1" count 2; the interval tests read these counts.
        long count = 1;
        for (Serializable actual : actuals) {
            FacetFilter filter = new FacetFilter();
            filter.setValue(new Value(actual));
            filter.setCount(count++);
            facet.addFilter(filter);
        }
        return facet;
    }

    @Test
    public void namedFacetsFieldsAndValuesAreSelected() {
        // Only the facet named in facetNames gets the parameter; the check on foo shows the other
        // facet stays without it.
        Response response = run(new FacetParameterProcessor(), createResponse(), "facetNames", "bar", "parameter", "shown", "value", "yes");
        assertEquals("yes", response.getFacet("bar").getParameters().getParameterValue("shown"));
        assertNull(response.getFacet("foo").getParameters().getParameterValue("shown"));

        // filters matched in change are removed once done() runs, in the named facet only
        response = run(new RemoveFacetFiltersByRegex(), createResponse(), "facetNames", "foo", "pattern", "foo [0-4] filter");
        // The pattern matches foo 0 to foo 4, so five of the ten filters go and foo 5 filter
        // becomes the first.
        assertEquals("foo 5 filter", response.getFacet("foo").getFilters().get(0).getValue().getDisplay());
        assertEquals(5, response.getFacet("foo").getFilters().size());
        // bar is outside facetNames and keeps all ten filters.
        assertEquals(10, response.getFacet("bar").getFilters().size());

        // Only the foo field of each result has result replaced by hit; bar, not listed in fields,
        // keeps its text.
        response = run(new ReplaceFieldValue(), createResponse(), "fields", "foo", "replace", "result", "with", "hit");
        assertEquals("foo 3 hit", response.getResults().get(3).getFields().get("foo").getValue().getActual());
        assertEquals("bar 3 result", response.getResults().get(3).getFields().get("bar").getValue().getActual());

        // the named field processors look at "url" unless told otherwise
        response = getTestResult("url", "http://example.org/a/b", 1);
        // The link field holds another host; the single value in site shows the host was taken
        // from url alone and not from link as well.
        response.getResults().get(0).addField(new Field<>("link", "http://other.org/c"));
        run(new HostNameExtractor(), response);
        assertEquals("example.org", response.getResults().get(0).getFields().get("site").getValue().getActual());
        assertEquals(1, response.getResults().get(0).getFields().get("site").getValues().size());

        // a URL with no path after its host
        response = getTestResult("url", "https://example.org", 1);
        // The host is still found when nothing follows it.
        run(new HostNameExtractor(), response);
        assertEquals("example.org", response.getResults().get(0).getFields().get("site").getValue().getActual());

        // names listed with a space after the comma
        response = getTestResult("kind", "category", 1);
        response.getResults().get(0).addField(new Field<>("title", "category"));
        response.getResults().get(0).addField(new Field<>("note", "category"));
        // The bundle localises the value category. fieldNames lists kind and title, so note,
        // holding the same value, keeps its display, and the space after the comma is not taken as
        // part of title's name.
        run(new LocaliseValues(), response, "bundle", "renretia.util.localisation-test", "fieldNames", "kind, title");
        assertEquals("Catégorie ✓", response.getResults().get(0).getFields().get("kind").getValue().getDisplay());
        assertEquals("Catégorie ✓", response.getResults().get(0).getFields().get("title").getValue().getDisplay());
        assertEquals("category", response.getResults().get(0).getFields().get("note").getValue().getDisplay());
    }

    @Test
    public void fieldsAreConcatenatedAsTheyAre() {
        // The folder value ends in a backslash; the expected path shows it copied as a plain
        // character rather than read as an escape.
        Response response = getTestResult("folder", "C:\\books\\", 1);
        response.getResults().get(0).addField(new Field<>("file", "moby.txt"));
        run(new ConcatenateFields(), response, "expression", "{{folder}}{{file}}", "target", "path");
        assertEquals("C:\\books\\moby.txt", response.getResults().get(0).getFields().get("path").getValue().getActual());
    }

    @Test
    public void aQueryWithoutAValueIsLogged() {
        Response response = createResponse();
        // The query exists but its value is null; each logging processor must pass over that and
        // return the same response instead of throwing.
        response.setQuery(new Query());
        response.getQuery().setValue((Value) null);
        assertEquals(response, run(new QueryLoggingProcessor(), response));
        assertEquals(response, run(new ResponseLoggingProcessor(), response));
    }

    @Test
    public void facetFiltersAreSortedByCountAndByValue() throws Exception {
        // Sorting by count puts the highest count, foo 9 filter, first; bar is not in facetNames
        // and keeps its first filter.
        Response response = run(new FacetFilterSortByCount(), createResponse(), "facetNames", "foo");
        assertEquals("foo 9 filter", response.getFacet("foo").getFilters().get(0).getValue().getDisplay());
        assertEquals("foo 0 filter", response.getFacet("foo").getFilters().get(9).getValue().getDisplay());
        assertEquals("bar 0 filter", response.getFacet("bar").getFilters().get(0).getValue().getDisplay());

        // names listed with a space after the comma
        response = run(new FacetFilterSortByCount(), createResponse(), "facetNames", "foo, bar");
        // With both names listed, bar is sorted as well.
        assertEquals("bar 9 filter", response.getFacet("bar").getFilters().get(0).getValue().getDisplay());
        response = new Response();
        response.addFacet(facet("size", 3L, 10L, 1L));
        response.addFacet(facet("rank", 2L, 1L));
        run(new FacetFilterSortByValue(), response, "facetNames", "size, rank");
        // rank, given as 2 then 1, comes out ascending; size is sorted too but is checked only in
        // the loop below.
        assertEquals("[1, 2]", displays(response.getFacet("rank")).toString());

        // handed each response straight to change, as the RSS search service does, every facet is sorted
        FacetFilterSortByCount byCount = new FacetFilterSortByCount();
        // The same two instances serve both rounds, so nothing kept from the first call may change
        // the second; change alone, with no facetNames set, sorts every facet.
        FacetFilterSortByValue byValue = new FacetFilterSortByValue();
        for (int i = 0; i < 2; i++) {
            response = byCount.change(createResponse());
            assertEquals("bar 9 filter", response.getFacet("bar").getFilters().get(0).getValue().getDisplay());
            response = new Response();
            response.addFacet(facet("size", 3L, 10L, 1L));
            byValue.change(response);
            // 3, 10, 1 sorts to 1, 3, 10: the Long values compare as numbers, where comparing them
            // as text would give 1, 10, 3.
            assertEquals("[1, 3, 10]", displays(response.getFacet("size")).toString());
        }

        // accented letters sort right after their base letter, case aside
        response = new Response();
        // Plain text order would place the capital E and É away from their base letters; the
        // expected list puts apple, Ezra, Élan, fig and zebra in letter order.
        response.addFacet(facet("name", "zebra", "Élan", "Ezra", "apple", "fig"));
        run(new FacetFilterSortByValue(), response);
        assertEquals("[apple, Ezra, Élan, fig, zebra]", displays(response.getFacet("name")).toString());

        response = new Response();
        response.addFacet(facet("size", 3L, 10L, 1L));
        // descending reverses the numeric order.
        run(new FacetFilterSortByValue(), response, "direction", "descending");
        assertEquals("[10, 3, 1]", displays(response.getFacet("size")).toString());

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        response = new Response();
        response.addFacet(facet("day", format.parse("2021-05-01"), format.parse("2019-01-01"), format.parse("2020-07-15")));
        // type date sorts the Date values by time, so the days come out in calendar order whatever
        // order they were added in.
        run(new FacetFilterSortByValue(), response, "type", "date");
        List<String> days = new ArrayList<>();
        for (FacetFilter filter : response.getFacet("day").getFilters()) {
            // Formats each Date back with the same pattern so the order can be compared as text.
            days.add(format.format(filter.getValue().getActual()));
        }
        assertEquals("[2019-01-01, 2020-07-15, 2021-05-01]", days.toString());
    }

    @Test
    public void facetsKeepTheirOrderWithoutASort() {
        // No sort parameter is set, so the facets stay in the order createResponse added them.
        Response response = run(new FacetSortProcessor(), createResponse());
        assertEquals("[foo, bar]", response.getFacets().keySet().toString());
    }

    @Test
    public void dateAndIntegerIntervalsAreFilled() {
        Response response = new Response();
        // 2021-02 gets count 1 and 2020-11 count 2; the processor fills the months between them
        // with filters of count 0.
        response.addFacet(facet("month", "2021-02", "2020-11"));
        run(new DateFacetIntervalProcessor(), response, "facetName", "month", "step", "month", "inputFormat", "yyyy-MM", "outputFormat", "MM/yyyy");
        // Filled months use outputFormat, MM/yyyy, while the two given values keep their input
        // form, and all four are in date order.
        assertEquals("[2020-11, 12/2020, 01/2021, 2021-02]", displays(response.getFacet("month")).toString());
        assertEquals(0L, response.getFacet("month").getFilters().get(1).getCount());

        response = new Response();
        response.addFacet(facet("rating", "5", "1"));
        // From min -1 in steps of 2 up to the largest value, 5, gives -1, 1, 3, 5; 1 keeps its
        // count 2 from the facet helper, and 3 is new with 0.
        run(new IntegerFacetIntervalProcessor(), response, "facetName", "rating", "step", "2", "min", "-1");
        assertEquals("[-1, 1, 3, 5]", displays(response.getFacet("rating")).toString());
        assertEquals(2L, response.getFacet("rating").getFilters().get(1).getCount());
        assertEquals(0L, response.getFacet("rating").getFilters().get(2).getCount());

        // values off the steps counted from min are kept with their counts
        response = new Response();
        response.addFacet(facet("year", "1", "4"));
        // No min is given and the steps run from 1: 1 and 3 lie on them, while 4 lies off them but
        // is kept with its count 2.
        run(new IntegerFacetIntervalProcessor(), response, "facetName", "year", "step", "2");
        assertEquals("[1, 3, 4]", displays(response.getFacet("year")).toString());
        assertEquals(2L, response.getFacet("year").getFilter("4").getCount());

        // a value that does not fit leaves the facet as it was
        response.addFacet(facet("mixed", "2", "x", "5"));
        // mixed is added to the response that already holds year; x is not an integer, so the
        // facet keeps its three filters in their order.
        run(new IntegerFacetIntervalProcessor(), response, "facetName", "mixed");
        assertEquals("[2, x, 5]", displays(response.getFacet("mixed")).toString());
    }

    @Test
    public void facetFilterValuesAreMappedAndReplaced() {
        // Each mapping is written actual=display, with pairs split on commas and the space after a
        // comma dropped; foo 3 filter has no mapping and keeps its display.
        Response response = run(new FacetFilterValueMappingProcessor(), createResponse(), "facetNames", "foo", "mappings", "foo 1 filter=One, foo 2 filter=Two");
        assertEquals("One", response.getFacet("foo").getFilters().get(1).getValue().getDisplay());
        assertEquals("Two", response.getFacet("foo").getFilters().get(2).getValue().getDisplay());
        assertEquals("foo 3 filter", response.getFacet("foo").getFilters().get(3).getValue().getDisplay());

        // ignoreCase lets BAR match bar, $1 carries the digit into the replacement, and values
        // display limits the change to the display, so the actual stays bar 4 filter.
        response = run(new ReplaceFilterValue(), createResponse(), "facetNames", "bar", "replace", "BAR (\\d) filter", "with", "b$1", "values", "display", "ignoreCase", "true");
        FacetFilter filter = response.getFacet("bar").getFilters().get(4);
        assertEquals("b4", filter.getValue().getDisplay());
        assertEquals("bar 4 filter", filter.getValue().getActual());
        // foo is not in facetNames and stays as it was.
        assertEquals("foo 4 filter", response.getFacet("foo").getFilters().get(4).getValue().getDisplay());
    }

    @Test
    public void facetFiltersAreRenamedIntoOneSummingTheirCounts() {
        // The from names are split on |, and none matches no filter. foo 1 and foo 2 merge into
        // foo 9 filter, leaving 8 of 10, and 12 is 1 + 2 + 9.
        Response response = run(new RenameFacetFilterProcessor(), createResponse(), "facetName", "foo", "from", "foo 1 filter|foo 2 filter|none", "to", "foo 9 filter");
        Facet foo = response.getFacet("foo");
        assertEquals(8, foo.getFilters().size());
        assertEquals(12L, foo.getFilter("foo 9 filter").getCount());

        // When to names no existing filter a new one is made: two filters become one, 9 remain,
        // and the count is 3 + 4 = 7.
        response = run(new RenameFacetFilterProcessor(), createResponse(), "facetName", "bar", "from", "bar 3 filter|bar 4 filter", "to", "few");
        assertEquals(9, response.getFacet("bar").getFilters().size());
        assertEquals(7L, response.getFacet("bar").getFilter("few").getCount());
    }

    @Test
    public void resultsAreGroupedByAField() {
        Response response = new Response();
        // Four results: Verne twice, Wells once, and one with no author field at all.
        for (String author : new String[]{"Verne", "Wells", "Verne", null}) {
            Result result = new Result();
            if (author != null) {
                result.addField(new Field<>("author", author));
            }
            response.addResult(result);
        }
        ResultGroupProcessor processor = new ResultGroupProcessor();
        run(processor, response, "groupBy", "author");
        // Two groups come out, and the result without an author is in neither; each group's
        // related list holds its members, two for Verne.
        assertEquals(2, response.getResults().size());
        for (Result group : response.getResults()) {
            String author = group.getFields().get("author").getValue().getActualAsString();
            assertEquals(author.equals("Verne") ? 2 : 1, group.getRelated().size());
        }

        // each run starts with no groups
        Response next = getTestResult("author", "Lang", 1);
        // The same processor, with groupBy still set from the earlier run, gets a one-result
        // response; a single Lang group shows that the Verne and Wells groups were not carried
        // over.
        run(processor, next);
        assertEquals(1, next.getResults().size());
        assertEquals("Lang", next.getResults().get(0).getFields().get("author").getValue().getActual());
    }

    @Test
    public void emptyFieldsFallBackToAnotherField() {
        // Two results share a text holding one URL; the first link is a single space, the second a
        // real URL.
        Response response = getTestResult("text", "see https://example.org/p?id=7 for more", 2);
        response.getResults().get(0).addField(new Field<>("link", " "));
        response.getResults().get(1).addField(new Field<>("link", "https://kept.org/"));
        // A blank link takes the first match of pattern in the fallback field, the URL up to the
        // next whitespace. The second result's non-blank link is kept as a single value, and text
        // itself stays in place.
        run(new FallbackFieldValue(), response, "field", "link", "fallback", "text", "pattern", "https?://\\S+");
        assertEquals("https://example.org/p?id=7", response.getResults().get(0).getFields().get("link").getValue().getActual());
        assertEquals("https://kept.org/", response.getResults().get(1).getFields().get("link").getValue().getActual());
        assertFalse(response.getResults().get(1).getFields().get("link").isMultiValued());
        assertTrue(response.getResults().get(0).getFields().containsKey("text"));
    }
}
