/*
 * Renders the JSP test pages of the tags and checks the HTML they produce: facet and filter lists,
 * filter tabs, pagination, breadcrumbs, result lists, conditionals, images, platform tags and
 * error handling. Each test fetches a page with get or request, cuts a named part out of it with
 * section, and compares either that whole part or the groups that matches collects with a regular
 * expression. The expected strings join the groups of one match with = and separate the matches
 * with |, so the order of the items on the page is part of every check.
 */
package renretia.ui.jsp.tag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import renretia.ui.jsp.PageTestSupport;

/**
 * The tags and their rules, on the test pages of src/test/webapp/tags over the sample documents of
 * Solr (15 books; tags novel 8, science 5, detective/england/future/piano/sea 2, ...).
 */
public class TagPagesTest extends PageTestSupport {

    /**
     * Captures two groups for each filter item: the whole class attribute, which carries the
     * position and count classes, and the title, which holds the filter's value. The link target
     * is skipped, so only order, classes and values are compared.
     */
    private static final String FILTER = "<li class=\"([^\"]*)\"><a href=\"[^\"]*\" class=\"label\" title=\"([^\"]*)\">";

    @Test
    public void facetNameListsAndFilterListShowMoreAndOrder() throws Exception {
        // Three facets are asked for, but the expected list below has only two: tags is renamed to
        // Keywords and moved first, and author is gone.
        String page = get("/tags/facets.jsp?facets=category,author,tags&names=tags%3DKeywords,*,-author");

        // The named facet first with its label, then the others but the excluded one
        String names = section(page, "names");
        assertEquals("facet first facet-keywords=Keywords|facet last facet-category=category",
                matches(names, "<li class=\"([^\"]*)\"><h3 class=\"facet-title\">([^<]*)</h3>"));

        // 3 shown, 2 more, then the more link
        String more = section(page, "more");
        // Five items are rendered although 3 are shown: the fourth and fifth carry the extra class
        // more, and detective, england and future, with 2 books each, share the same count class.
        assertEquals("filter first f-10=novel|filter f-6=science|filter f-3=detective|filter more f-3=england|filter more f-3=future",
                matches(more, FILTER));
        // The more link closes the list as its last item and holds both toggle texts in data
        // attributes.
        assertTrue(more, more.contains("<li class=\"more-link last\"><a href=\"#\" class=\"label\" data-show-more-text=\"More tags\" data-show-less-text=\"Show less\">More tags</a></li></ol>"));

        // "all" shows every author and nothing more
        String all = section(page, "all");
        // Counts the matched filters by splitting on |, and 13 is the number of authors. An empty
        // match string would still split into 1 item, not 0.
        assertEquals(13, matches(all, FILTER).split("\\|").length);
        // Checks the whole section text, so neither a more class nor a more link may appear
        // anywhere in it.
        assertFalse(all, all.contains("more"));

        // Filter tabs label copies of the facet's filters: a second one finds the same, and the
        // facet below keeps its own labels
        String tabs = section(page, "tabs");
        // Pairs each tab's label with its count: 3 old books and 5 stories.
        assertEquals("Old books=3|Stories=5", matches(tabs, "<a href=\"[^\"]*\">([^<]*)</a></span><span class=\"metadata\">(\\d+)</span>"));
        // The second tabs section must equal the first character for character once its id is
        // swapped, so both sets of tabs see the same filters and counts.
        assertEquals(tabs.replace("\"tabs\"", "\"tabs2\""), section(page, "tabs2"));

        // Alphabetical order before the first 3 are taken
        assertEquals("filter first f-10=Adventure|filter f-7=Classical|filter last f-10=Classics", matches(section(page, "order"), FILTER));
    }

    @Test
    public void nestedFilterListAndClickToRemoveTabs() throws Exception {
        // A filter list in a conditional inside the facet list takes the list's facet
        assertEquals("filter first f-10=Adventure|filter last f-10=Classics",
                matches(section(get("/tags/filterList-nested.jsp?q=novel"), "filters"), FILTER));

        // With click to remove, a tab on a value absent from the results stays a plain label
        String tabs = section(get("/tags/filterTabs-remove.jsp?q=novel"), "tabs");
        // The Verse tab keeps its filter and value classes and adds inactive, and a span stands
        // where the other tabs have a link, so it cannot be clicked.
        assertTrue(tabs, tabs.contains("<li class=\"filter verse inactive\"><span class=\"label\">Verse</span>"));
    }

    @Test
    public void facetListMarksTheLastFacetWithFilters() throws Exception {
        // The facet without filters at the end is not listed, so the one before it is last
        assertEquals("facet first facet-category|facet last facet-tags",
                matches(get("/tags/facetList-empty.jsp?q=novel&facets=category,tags,empty_s"), "<li class=\"(facet [^\"]*)\">"));
    }

    /**
     * With rpp=1 there are 15 pages. At page 8 the window is 6 to 10, with first, 15 and an
     * ellipsis on each side outside it. At page 14 the window is clipped to 12 to 15 and keeps
     * only 4 pages. At page 2 it is shifted to 1 to 5, so the first link and the leading ellipsis
     * are left out.
     */
    @Test
    public void paginationWindowAndBreadcrumbRemovalLinks() throws Exception {
        // Group 1 is whatever follows page in the class, so most entries start with a space and a
        // plain page gives an empty string; group 2 is the text. The link is optional, so entries
        // without one still match, and its rpp=1 fits all three requests below.
        String pages = "<li class=\"page([^\"]*)\">(?:<a href=\"\\?rpp=1&amp;page=\\d+\">)?([^<]*)";

        // 15 pages, a window of 5 around page 8
        assertEquals(" previous=previous| first-page=first| ellipsis=...|=6|=7| active=8|=9|=10| ellipsis=...| last=15| next=next",
                matches(section(get("/tags/navigation.jsp?rpp=1&page=8"), "pages"), pages));
        // Near the end the window holds the last page, so it is not added again
        assertEquals(" previous=previous| first-page=first| ellipsis=...|=12|=13| active=14|=15| next=next",
                matches(section(get("/tags/navigation.jsp?rpp=1&page=14"), "pages"), pages));
        // Near the start the window starts at page 1
        assertEquals(" previous=previous|=1| active=2|=3|=4|=5| ellipsis=...| last=15| next=next",
                matches(section(get("/tags/navigation.jsp?rpp=1&page=2"), "pages"), pages));

        // Four parts can be removed here: the query and three filters, one of them an exclusion
        // marked with a leading minus.
        String breadcrumbs = section(get("/tags/navigation.jsp?q=novel&f=category:Classics&f=-tags:horror&f=tags:sea"), "breadcrumbs");
        // Each link drops exactly its own part and keeps the others in their order: the query link
        // keeps only the three filters, and each filter link keeps q and the other two. Colons
        // come back encoded as %3A and the ampersands escaped as &amp;.
        assertEquals("breadcrumb query first=?f=category%3AClassics&amp;f=-tags%3Ahorror&amp;f=tags%3Asea"
                        + "|breadcrumb category=?q=novel&amp;f=-tags%3Ahorror&amp;f=tags%3Asea"
                        + "|breadcrumb tags exclude=?q=novel&amp;f=category%3AClassics&amp;f=tags%3Asea"
                        + "|breadcrumb tags last=?q=novel&amp;f=category%3AClassics&amp;f=-tags%3Ahorror",
                matches(breadcrumbs, "<li class=\"([^\"]*)\"><span class=\"l\"></span><label>&#215;</label><a href=\"([^\"]*)\">"));
        // The labels are the query text and each filter's value, with not put before the excluded
        // one.
        assertEquals("novel|Classics|not horror|sea", matches(breadcrumbs, "<a href=\"[^\"]*\">([^<]*)</a>"));
    }

    @Test
    public void breadcrumbsGroupedByFieldWithoutAResponse() throws Exception {
        // Without a response (and without a query) they render nothing, and the query's filters
        // are left ungrouped for the breadcrumbs after them
        String page = get("/tags/breadcrumb-groups.jsp?q=novel&f=category:Classics&f=tags:sea");
        assertEquals("<div id=\"none\">[]</div>", section(page, "none"));
        assertEquals("<div id=\"query\">[]</div>", section(page, "query"));
        assertEquals("breadcrumb query first|breadcrumb category|breadcrumb tags last",
                matches(section(page, "breadcrumbs"), "<li class=\"([^\"]*)\">"));
    }

    @Test
    public void pagedResultListAndTheRootTagsSettings() throws Exception {
        // Page 2 at 3 a page (offset 3), from the list's second item: first and last, tracked links
        String page = get("/tags/results.jsp?q=novel&rpp=3&page=2");
        // Both items report offset 3, which is the offset of page 2 at 3 a page: (2 - 1) * 3. The
        // lazy .*? stops at each item's first data-offset.
        assertEquals("result first=3|result last=3", matches(section(page, "results"), "<li class=\"([^\"]*)\">.*?data-offset=\"(\\d+)\""));
        // Counts from the offset: 3 + 1 = 4 to 3 + 3 = 6, of the 8 books that match novel.
        assertEquals("<div id=\"stats\"><div class=\"response-statistics stats\">Showing 4-6 of 8</div></div>", section(page, "stats"));
        // The root tag's site attribute and locale, read in a nested tag
        assertEquals("<div id=\"context\">[books fr FR]</div>", section(page, "context"));
        // A value that is no locale code becomes the language
        assertEquals("<div id=\"context\">[books english ]</div>", section(get("/tags/results.jsp?q=novel&locale=english"), "context"));
    }

    @Test
    public void conditionalBodies() throws Exception {
        // Hits, the test, the fields of the current result, also for a conditional nested in another
        String novel = get("/tags/conditional.jsp?q=novel");
        // The six results must appear in exactly this order, classics first, so the check also
        // fixes the order in which the result list yields them.
        assertTrue(novel, novel.contains("[hits]\n[novel]\n<ol class=\"result-list\">[classic 2][classic 1][classic 3][adventure 4][adventure 5][adventure 6]</ol>"));
        // Without a category filter no tab is active, so neither text tied to an active tab may
        // appear.
        assertFalse(novel, novel.contains("[old inside]") || novel.contains("elsewhere"));

        // The active tab, read inside and beside the tabs
        String adventure = get("/tags/conditional.jsp?q=novel&f=category:Adventure");
        // Filtering on Adventure makes the stories tab active, which is seen both in its class and
        // in the text written outside the tabs.
        assertTrue(adventure, adventure.contains("<li class=\"stories active\">") && adventure.contains("[stories elsewhere]"));

        String classics = get("/tags/conditional.jsp?q=whale&f=category:Classics");
        // With the Classics filter, the text inside the tabs appears and the one outside them does
        // not.
        assertTrue(classics, classics.contains("[old inside]") && !classics.contains("elsewhere"));

        String nothing = get("/tags/conditional.jsp?q=zzzzqqqq");
        // A query with no hits leaves out both the hits text and the test's text.
        assertFalse(nothing, nothing.contains("[hits]") || nothing.contains("[novel]"));
    }

    /**
     * The three images follow the result order also seen in the conditional test: 2, 1, 3.
     */
    @Test
    public void imageNestedInTheResultList() throws Exception {
        // An image in a conditional inside the result list takes the current result's field
        assertEquals("/img/2|/img/1|/img/3", matches(section(get("/tags/image-nested.jsp?q=novel&rpp=3"), "images"), "<img src=\"([^\"]*)\">"));
    }

    @Test
    public void throwErrorsWinsOverRedirectOnError() throws Exception {
        // A failing tag outside any other throws its error to the page rather than only logging it
        assertEquals(500, request("/tags/tagSupport-throwErrors.jsp").statusCode());
    }

    @Test
    public void platformTagsAndTheErrorPage() throws Exception {
        String page = get("/tags/platforms.jsp?q=novel&rpp=3");

        // The processor tag adds its processor to the workflow: only the 3 Classics of 8, all on the page
        assertEquals("<div id=\"workflow\"><div class=\"response-statistics\">Showing all 3</div></div>", section(page, "workflow"));
        // These two sections are not limited to Classics: each shows the first 3 of all 8 novel
        // hits.
        assertEquals("<div id=\"cached\"><div class=\"response-statistics\">Showing 1-3 of 8</div></div>", section(page, "cached"));
        assertEquals("<div id=\"batch\"><div class=\"response-statistics\">Showing 1-3 of 8</div></div>", section(page, "batch"));

        // A failing tag with redirectOnError forwards to the error page in place of the page
        String error = get("/tags/error.jsp");
        // The text written before the failing tag is absent, so the forward replaced the page's
        // whole output.
        assertFalse(error, error.contains("before"));
        // The error page prints the exception type and its message, which names the platform
        // setting that is not configured.
        assertTrue(error, error.contains("<p class=\"type\">javax.servlet.jsp.JspException</p>\n"
                + "    <p class=\"message\">No platform to search: platform platforms.nosuch is not configured</p>"));
    }
}
