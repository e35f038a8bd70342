/*
 * Checks the example search page's HTML for a filtered, paged query, and for spelling correction,
 * empty results and the root redirect, pulling values out with the base class's matches. The
 * expected texts depend on Solr's sample documents and on the platform's configured default
 * facets.
 */
package renretia.ui.jsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpResponse;

import org.junit.Test;

/**
 * The example search page (search/index.jsp) over the sample documents of Solr: "novel" finds 8
 * books, 3 of them Classics (Moby Dick, Pride and Prejudice, Frankenstein, in that order).
 */
public class SearchPageTest extends PageTestSupport {

    /**
     * A regex for an anchor whose text is the %s argument, capturing its href; the text is
     * inserted unquoted, so it must not contain regex characters.
     */
    private static final String LINK = "<a href=\"([^\"]*)\">%s</a>";

    @Test
    public void showsTheResultsFacetsBreadcrumbsAndPagesOfAFilteredQuery() throws Exception {
        // rpp=2 over 3 Classics novels gives two pages: hits 1-2 on this one and 3-3 on the next.
        String page = get("/search/?q=novel&f=category:Classics&rpp=2");

        assertTrue(page, page.contains("value=\"novel\""));
        assertTrue(page, page.contains("<div class=\"response-statistics\">Showing 1-2 of 3</div>"));
        assertEquals("Moby Dick|Pride and Prejudice", matches(page, "<span class=\"label\">title</span><span class=\"value\">([^<]*)</span>"));
        // The facets of the platform's defaultFacets, counted over the 3 hits
        assertEquals("Classics=3|novel=3|england=1|horror=1|romance=1|science=1|sea=1|whale=1",
                matches(page, "title=\"([^\"]*)\">[^<]*</a><span class=\"metadata\"><span class=\"count\">(\\d+)</span>"));
        assertTrue(page, page.contains("<a href=\"?q=novel&amp;f=category%3AClassics&amp;f=tags%3Asea&amp;rpp=2\" class=\"label\" title=\"sea\">sea</a>"));
        // Each breadcrumb links to the query without it
        assertEquals("?f=category%3AClassics&amp;rpp=2", matches(page, String.format(LINK, "novel")));
        // Dropping Classics leaves q and rpp, just as dropping novel left f and rpp.
        assertEquals("?q=novel&amp;rpp=2", matches(page, String.format(LINK, "Classics")));
        assertTrue(page, page.contains("<ol class=\"pagination pagination-arrows\"><li class=\"page active\">1</li>"));

        // The link to page 2 shows the last result
        String second = get("/search/" + matches(page, String.format(LINK, "2")).replace("&amp;", "&"));
        // The href was HTML-escaped in the page, so &amp; was turned back into & before page 2 was
        // requested; the third hit shows alone there.
        assertTrue(second, second.contains("<div class=\"response-statistics\">Showing 3-3 of 3</div>"));
        assertEquals("Frankenstein", matches(second, "<span class=\"label\">title</span><span class=\"value\">([^<]*)</span>"));
        assertTrue(second, second.contains("<li class=\"page active\">2</li>"));
    }

    @Test
    public void suggestsTheSpellingAndWelcomesToTheSearch() throws Exception {
        // No hits for the misspelling: the correction is searched and offered, its markup dropped
        String page = get("/search/?q=%3Ci%3Eprejudise%3C/i%3E");
        assertTrue(page, page.contains("<ul class=\"spelling-list\"><li class=\"suggestion auto-corrected item_0 even first last\">"
                + "<a href=\"?q=%3Ci%3Eprejudice%3C%2Fi%3E\">prejudice</a></li></ul>"));
        assertTrue(page, page.contains("<div class=\"response-statistics\">Showing all 1</div>"));

        // A filter with no matches renders the empty result list and its message.
        String none = get("/search/?q=novel&f=category:Silent");
        assertTrue(none, none.contains("<ol class=\"result-list empty\">") && none.contains("<li>No books match your search.</li>"));

        HttpResponse<String> welcome = request("/");
        // The root path redirects to the search page instead of serving content.
        assertEquals(302, welcome.statusCode());
        assertEquals(harness.url("/search/"), welcome.headers().firstValue("Location").get());
    }
}
