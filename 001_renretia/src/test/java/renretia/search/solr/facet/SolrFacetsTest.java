/*
 * Checks how Solr facet results become the model's facets and filters. It covers legacy field,
 * range, query, interval, pivot and stats facets, JSON terms facets, and the plain and greedy
 * hierarchical facet services. It runs a single-bucket range adapter on four threads at once and
 * checks the date math parser with a fixed "now". Most tests search the sample collection through
 * SolrTestPlatforms, so they need a running Solr server. The counts they assert depend on that
 * collection's documents.
 */
package renretia.search.solr.facet;

import static org.apache.commons.lang3.time.DateUtils.MILLIS_PER_DAY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static renretia.search.solr.SolrTestPlatforms.query;

import com.google.inject.Key;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.client.solrj.response.RangeFacet;

import org.junit.Test;

import renretia.model.Facet;
import renretia.model.FacetFilter;
import renretia.model.Filter;
import renretia.model.Query;
import renretia.model.Response;
import renretia.model.messages.Group;
import renretia.model.messages.Message;
import renretia.model.values.Path;
import renretia.model.values.Range;
import renretia.platform.Platform;
import renretia.search.rewrite.QueryRewriting;
import renretia.search.solr.Solr;
import renretia.search.solr.SolrTestPlatforms;
import renretia.search.solr.facet.legacy.SolrLegacyFacetAdapter;
import renretia.search.solr.facet.hierarchical.HierarchicalFacetNodeEncoder;
import renretia.search.solr.processors.SubtreeFacetPrefixUtils;
import renretia.search.solr.service.facet.GreedySolrHierarchicalFacetService;
import renretia.search.solr.service.facet.SolrHierarchicalFacetService;
import renretia.search.solr.util.DateMathParser;
import renretia.service.facet.HierarchicalFacetService;
import renretia.util.DateUtils;

/**
 * Legacy, JSON and hierarchical facets over the sample collection of the running Solr server.
 */
public class SolrFacetsTest {

    /**
     * Parses with the application's UTC format, so the expected dates do not depend on the JVM's
     * time zone.
     */
    private static Date utc(String date) throws ParseException {
        return DateUtils.getDateFormatInUTC().parse(date);
    }

    /**
     * Linear search that returns the first filter whose display label matches exactly. A missing
     * label fails the test and names the facet's id.
     */
    private static FacetFilter filter(Facet facet, String display) {
        for (FacetFilter f : facet.getFilters()) {
            if (f.getValue().getDisplay().equals(display)) {
                return f;
            }
        }
        throw new AssertionError("No filter " + display + " in " + facet.getId());
    }

    @Test
    public void legacyFieldRangeAndQueryFacets() throws Exception {
        Platform platform = SolrTestPlatforms.platform("platforms.solr");

        // All the Solr facet parameters go in as custom parameters. Repeated names such as
        // facet.query and facet.range are added rather than replaced.
        Query query = query("*:*");
        query.setFacets("category");
        // The '*' leaves the lower bound open and '}' makes the upper bound exclusive; the range
        // assertions below check both.
        query.addCustomParameter("facet.query", "price:[* TO 10}");
        query.addCustomParameter("facet.query", "category:Classics");
        query.addCustomParameter("facet.range", "price");
        query.addCustomParameter("f.price.facet.range.start", "0");
        query.addCustomParameter("f.price.facet.range.end", "20");
        query.addCustomParameter("f.price.facet.range.gap", "10");
        // "all" asks Solr for the before, after and between counts as well as the buckets.
        query.addCustomParameter("f.price.facet.range.other", "all");
        query.addCustomParameter("facet.range", "published");
        query.addCustomParameter("f.published.facet.range.start", "2010-01-01T00:00:00Z");
        query.addCustomParameter("f.published.facet.range.end", "2012-01-01T00:00:00Z");
        // Between 2010 and 2012 a one-year gap gives exactly two buckets, starting at 2010 and
        // 2011.
        query.addCustomParameter("f.published.facet.range.gap", "+1YEAR");
        Response response = platform.search(query);

        // Field facet
        Facet category = response.getFacet("category");
        assertEquals(3L, filter(category, "Classics").getCount());

        // Facet queries: all listed as suggestions, field:term ones also as fq_ facets, range terms parsed
        Group facetQueries = (Group) response.getMessages("FACET_QUERIES").get(0);
        // One group value for each of the two facet.query parameters.
        assertEquals(2, facetQueries.getValues().size());
        // The facet id is "fq_" plus the field of the field:term query, so "price:[* TO 10}" ends
        // up under fq_price.
        FacetFilter cheap = response.getFacet("fq_price").getFilters().get(0);
        assertEquals(7L, cheap.getCount());
        Range cheapRange = (Range) cheap.getValue().getActual();
        assertTrue(cheapRange.isFromEmpty());
        assertEquals(10L, cheapRange.getTo());
        assertTrue(cheapRange.isToExcluded());
        assertEquals(3L, response.getFacet("fq_category").getFilters().get(0).getCount());

        // Numeric range: each bucket ends at the next start, the last at the end; an "after" bucket, no empty "before"
        List<FacetFilter> prices = response.getFacet("price").getFilters();
        // Start 0, end 20 and gap 10 give the buckets 0-10 and 10-20. With the after bucket (over
        // 20) that makes three; the before bucket is empty and is dropped.
        assertEquals(3, prices.size());
        assertEquals(7L, prices.get(0).getCount());
        // The bounds are shown as doubles, so 0 and 10 read "0.0 - 10.0".
        assertEquals("0.0 - 10.0", prices.get(0).getValue().getDisplay());
        assertEquals(7L, prices.get(1).getCount());
        Range after = (Range) prices.get(2).getValue().getActual();
        assertEquals(1L, prices.get(2).getCount());
        assertTrue(after.isToEmpty());

        // Date range: the end of each bucket is its start plus the date math gap
        List<FacetFilter> published = response.getFacet("published").getFilters();
        assertEquals(2, published.size());
        Range year2010 = (Range) published.get(0).getValue().getActual();
        assertEquals(utc("2010-01-01T00:00:00Z"), year2010.getFrom());
        // 2010-01-01 plus +1YEAR gives the 2011-01-01 end asserted here.
        assertEquals(utc("2011-01-01T00:00:00Z"), year2010.getTo());
        assertEquals(2L, published.get(0).getCount());

        // A link query for a facet filter finds as many results as the filter counts, from page 1
        query.setPage(2);
        Query classics = QueryRewriting.addFilterAndReset(query, filter(category, "Classics"));
        assertEquals(1L, classics.getPage());
        assertEquals(2L, query.getPage());
        assertTrue(query.getFilters().isEmpty());
        // Searching the rewritten query must give the same 3 hits the Classics filter counted.
        assertEquals(3L, (long) platform.search(classics).getHits().getActual());
    }

    @Test
    public void dateRangeLabelsOfRequestsAtTheSameTime() throws Exception {
        // Four requests label the before and after buckets of their own date ranges at once
        ExecutorService requests = Executors.newFixedThreadPool(4);
        try {
            List<Future<String>> labels = new ArrayList<>();
            for (int r = 0; r < 4; r++) {
                // Each worker gets its own range. For r = 1 the start is 400 days after the epoch
                // and the end is 3400 days after it.
                final Date start = new Date(r * 400L * MILLIS_PER_DAY);
                final Date end = new Date((r * 400L + 3000L) * MILLIS_PER_DAY);
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
                // Without a time zone set, SimpleDateFormat uses the JVM's default one. The
                // expected list holds two labels: the before bucket shown as the range start and
                // the after bucket shown as its end.
                final String expected = "[" + format.format(start) + ", " + format.format(end) + "]";
                labels.add(requests.submit(() -> {
                    for (int i = 0; i < 5000; i++) {
                        Response response = new Response();
                        response.setQuery(new Query());
                        // A QueryResponse that overrides only getFacetRanges. The adapter then
                        // reads one date range from memory, with no server, many times on each
                        // thread.
                        new SolrLegacyFacetAdapter(false).setRangeFacets(response, new QueryResponse() {
                            @Override
                            public List<RangeFacet> getFacetRanges() {
                                return Collections.singletonList(new RangeFacet.Date("published", start, end, "+1YEAR", 1, 1, 0));
                            }
                        });
                        String displays = displays(response.getFacet("published").getFilters());
                        // The mismatch is returned as the future's value, not asserted here, so
                        // the main thread can report it through assertNull.
                        if (!displays.equals(expected)) {
                            return displays + " in place of " + expected;
                        }
                    }
                    return null;
                }));
            }
            for (Future<String> label : labels) {
                // get() waits for the worker to finish. A non-null string fails the test and shows
                // the label that differed.
                assertNull(label.get());
            }
        } finally {
            // Runs even when an assertion fails early, so no worker outlives the test.
            requests.shutdownNow();
        }
    }

    @Test
    public void legacyIntervalPivotAndStats() {
        Platform platform = SolrTestPlatforms.platform("platforms.solr");

        Query query = query("*:*");
        query.addCustomParameter("facet.interval", "price");
        // '[' includes a bound and ')' excludes it; '*' leaves the upper end of the second
        // interval open.
        query.addCustomParameter("f.price.facet.interval.set", "[0,10)");
        query.addCustomParameter("f.price.facet.interval.set", "[10,*]");
        query.addCustomParameter("facet.pivot", "category,author");
        query.addCustomParameter("stats", "true");
        query.addCustomParameter("stats.field", "price");
        query.addCustomParameter("stats.facet", "category");
        Response response = platform.search(query);

        // Intervals: the key is parsed into a range
        List<FacetFilter> intervals = response.getFacet("price").getFilters();
        assertEquals(7L, intervals.get(0).getCount());
        assertEquals(8L, intervals.get(1).getCount());
        Range cheap = (Range) intervals.get(0).getValue().getActual();
        // Interval bounds are kept as the strings from the key, unlike the numeric bounds of the
        // range facet above.
        assertEquals("0", cheap.getFrom());
        assertEquals("10", cheap.getTo());
        assertTrue(cheap.isToExcluded());
        assertTrue(((Range) intervals.get(1).getValue().getActual()).isToEmpty());

        // Pivot: one hierarchical facet, the second field as related filters
        Facet pivot = response.getFacet("category-author");
        assertEquals("hierarchical", pivot.getParameters().getParameterStringValue("type"));
        FacetFilter adventure = filter(pivot, "Adventure");
        assertEquals(3L, adventure.getCount());
        assertEquals(2, adventure.getRelatedFilters().size());
        // Looks up the second-level value among the related filters of the first-level value,
        // through the list overload below.
        assertEquals(2L, filter(adventure.getRelatedFilters(), "H. G. Wells").getCount());

        // Stats: a "stats" group with the summary, and a facet per stats.facet field with facts
        Group stats = (Group) response.getMessages("stats").get(0);
        // The group is named "stats-" plus the stats field. Per-value facts go to a facet named
        // stats_, the stats field, '_' and the stats.facet field.
        assertEquals("stats-price", stats.getName());
        assertEquals(25.0, ((Number) message(stats, "max").getValue()).doubleValue(), 0.001);
        assertEquals(3.99, ((Number) message(stats, "min").getValue()).doubleValue(), 0.001);
        FacetFilter classics = filter(response.getFacet("stats_price_category"), "Classics");
        assertEquals(3L, classics.getCount());
        assertEquals(12.5, ((Number) classics.getFacts().get("max").get(0)).doubleValue(), 0.001);
    }

    /**
     * Wraps the list in a throwaway Facet so the lookup by display label can be reused.
     */
    private static FacetFilter filter(List<FacetFilter> filters, String display) {
        Facet facet = new Facet();
        facet.setFilters(filters);
        return filter(facet, display);
    }

    /**
     * Returns the first message with the given label and fails the test if there is none.
     */
    private static Message message(Group group, String label) {
        for (Object m : group.getValues()) {
            if (label.equals(((Message) m).getLabel())) {
                return (Message) m;
            }
        }
        throw new AssertionError("No " + label);
    }

    @Test
    public void appliedFiltersLeftOutOfFacetsWhenAsked() {
        // A platform of its own, so the shared configured one keeps the default
        Platform platform = SolrTestPlatforms.injector().getInstance(Key.get(Platform.class, Solr.class));
        platform.setParameterValue("url", SolrTestPlatforms.SOLR_URL + "/renretia");

        Query query = query("*:*");
        query.setFacets("category");
        query.addFilter(new Filter<String>("category", "Classics"));
        // By default the facet still lists the value the query already filters on.
        assertTrue(platform.search(query).getFacet("category").hasFilter("Classics"));

        platform.setParameterValue("ignoreAppliedFilters", "true");
        Facet category = platform.search(query).getFacet("category");
        assertFalse(category.hasFilter("Classics"));
    }

    @Test
    public void jsonTermsFacets() {
        Query query = query("*:*");
        // A terms facet limited to two buckets and a query facet, both under names of their own.
        query.addCustomParameter("json.facet",
                "{\"cats\":{\"type\":\"terms\",\"field\":\"category\",\"limit\":2},\"cheap\":{\"type\":\"query\",\"q\":\"price:[0 TO 5]\"}}");
        Response response = SolrTestPlatforms.platform("platforms.solr").search(query);

        Facet cats = response.getFacet("cats");
        assertEquals("category", cats.getField());
        assertEquals(2, cats.getFilters().size());
        for (FacetFilter f : cats.getFilters()) {
            assertEquals("category", f.getField());
            assertEquals(3L, f.getCount());
        }
        // Only terms facets are mapped
        assertNull(response.getFacet("cheap"));
    }

    @Test
    public void hierarchicalFacetsPlainAndGreedy() {
        // Called only to point the "platforms.solr" platform at the Solr server before the
        // services below refer to it by id.
        SolrTestPlatforms.platform("platforms.solr");
        List<HierarchicalFacetService> services = new ArrayList<>();
        services.add(SolrTestPlatforms.injector().getInstance(SolrHierarchicalFacetService.class));
        services.add(SolrTestPlatforms.injector().getInstance(GreedySolrHierarchicalFacetService.class));

        for (HierarchicalFacetService service : services) {
            // Both services run the same assertions, and each message names the service class so a
            // failure shows which one broke.
            service.setParameterValue("platform", "platforms.solr");
            String name = service.getClass().getSimpleName();

            // Node values are a level, a slash and a path. "0/" asks for the top-level nodes, and
            // a child of "1/Books/Fiction" carries the next level, as in
            // "2/Books/Fiction/Classics".
            List<FacetFilter> top = service.children(query("*:*"), "category_path", "0/");
            assertEquals(name, "[Books, Film, Music]", displays(top));
            for (FacetFilter f : top) {
                assertTrue(name, f.hasMoreRelatedFilters());
            }
            // 11 is the number of documents under the first top-level node, Books.
            assertEquals(name, 11L, top.get(0).getCount());

            // Children of Books/Fiction, alphabetically; only Classics has children of its own
            List<FacetFilter> fiction = service.children(query("*:*"), "category_path", "1/Books/Fiction");
            assertEquals(name, "[Adventure, Classics, Mystery]", displays(fiction));
            assertFalse(name, fiction.get(0).hasMoreRelatedFilters());
            assertTrue(name, fiction.get(1).hasMoreRelatedFilters());
            assertFalse(name, fiction.get(2).hasMoreRelatedFilters());
            assertEquals(name, "2/Books/Fiction/Classics", fiction.get(1).getValue().getActualAsString());

            // Counts follow the query's filters
            Query adventure = query("*:*");
            adventure.addFilter(new Filter<String>("category", "Adventure"));
            // With the category filter, only the Adventure child keeps a count, so it is the only
            // one listed.
            assertEquals(name, "[Adventure]", displays(service.children(adventure, "category_path", "1/Books/Fiction")));

            // A path without a level has no children
            assertTrue(name, service.children(query("*:*"), "category_path", "Books").isEmpty());
        }

        // The subtree prefixes of a hierarchical facet: top level first, then the children of each
        // selected node, given as a plain path or an indexed value
        Filter excluded = new Filter<String>("category_path", "0/Music");
        // An exclusion filter that adds nothing to the prefixes asserted below.
        excluded.setExclude(true);
        List<Filter> filters = Arrays.<Filter>asList(
                new Filter<Path>("category_path", new Path("Books/Fiction")),
                new Filter<String>("category_path", "2/Books/Fiction/Classics"),
                new Filter<String>("category_path", "2019/reports"), excluded);
        // "0/" comes first. The two-segment path Books/Fiction gives "2/Books/Fiction/". The
        // indexed "2/Books/Fiction/Classics" goes one level deeper to "3/Books/Fiction/Classics/".
        // "2019/reports" is read as a two-segment path and gives "2/2019/reports/".
        assertEquals("[0/, 2/Books/Fiction/, 3/Books/Fiction/Classics/, 2/2019/reports/]",
                SubtreeFacetPrefixUtils.compileSubtreeSelectors(filters, new HierarchicalFacetNodeEncoder("/")).toString());
    }

    /**
     * Display labels in List.toString form, such as "[Books, Film, Music]", so whole lists can be
     * compared as one string.
     */
    private static String displays(List<FacetFilter> filters) {
        List<String> displays = new ArrayList<>();
        for (FacetFilter f : filters) {
            displays.add(f.getValue().getDisplay());
        }
        return displays.toString();
    }

    @Test
    public void dateMath() throws Exception {
        DateMathParser parser = new DateMathParser();
        // Fixes "now" at 2020-03-15T10:30Z. "/DAY+1MONTH" rounds down to 2020-03-15T00:00 and then
        // adds a month. "-1YEARS/YEAR" goes back to 2019-03-15 and then rounds to the year's
        // start. An empty expression gives "now" unchanged.
        parser.setNow(utc("2020-03-15T10:30:00Z"));
        assertEquals(utc("2020-04-15T00:00:00Z"), parser.parseMath("/DAY+1MONTH"));
        assertEquals(utc("2019-01-01T00:00:00Z"), parser.parseMath("-1YEARS/YEAR"));
        assertEquals(utc("2020-03-15T10:30:00Z"), parser.parseMath(""));
        // An unknown unit, a unit with no number and a number with no sign must each throw a
        // ParseException that carries a message.
        for (String bad : new String[]{"+1FORTNIGHT", "+MONTH", "1DAY"}) {
            try {
                parser.parseMath(bad);
                // Not caught by the ParseException handler, so an expression that parses fails the
                // test.
                throw new AssertionError(bad);
            } catch (ParseException expected) {
                assertNotNull(expected.getMessage());
            }
        }
    }
}
