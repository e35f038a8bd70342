/*
 * Renders a FacetFilterPattern into a StringWriter and checks the HTML for a facet filter and its
 * related filters. The html helper builds the pattern with working query factory, localizer,
 * formatter, URI resolver and CSS aggregator objects. Each test passes in a model (facet, queries,
 * filter) and a long positional FacetFilterPatternParameters. The assertions pull class lists,
 * labels and hrefs out with regexes, so they depend on the exact attribute order and quoting of
 * the markup.
 */
package renretia.ui.jsp.tag.html.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.StringWriter;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import renretia.model.Facet;
import renretia.model.FacetFilter;
import renretia.model.Query;
import renretia.model.Value;
import renretia.ui.jsp.tag.FacetFilterTag;
import renretia.ui.jsp.tag.FilterFormBuilder;
import renretia.ui.jsp.util.CssClassAggregator;
import renretia.ui.jsp.util.JSPQueryFactory;
import renretia.ui.jsp.util.RequestURIResolver;
import renretia.util.DateUtils;
import renretia.util.FormatterImpl;
import renretia.util.LocalizerImpl;

public class FacetFilterPatternTest {

    @Test
    public void rendersAFilterWithItsRelatedFiltersUpToShowPlusMore() throws Exception {
        Facet facet = new Facet();
        facet.setId("region");
        facet.setField("region");
        facet.setMaxCount(10);

        // Related counts are Italy 1, Spain 3 and France 6, added in an order other than by count
        // so the sorting can be seen.
        FacetFilter europe = filter("Europe", 10);
        europe.addRelatedFilter(filter("Italy", 1));
        europe.addRelatedFilter(filter("Spain", 3));
        europe.addRelatedFilter(filter("France", 6));
        facet.addFilter(europe);

        // The parameters are positional, so swapping two booleans silently changes the markup;
        // here PLAIN counts and CLICK selection produce links with count spans.
        String html = html(new FacetFilterPatternModel(facet, new Query(), europe, null, null),
                new FacetFilterPatternParameters("Show less", true, FacetFilterTag.CountNumber.PLAIN,
                        FilterFormBuilder.SelectType.CLICK, 0, false, true, true, true, true, "", "",
                        true, false, false, false, false, "count", null, 1, 1, "Show more"));

        // Sorted by count, show 1 plus 1 more: France, then Spain marked "more"; Italy is left out.
        assertEquals("filter first last f-10|filter first f-6|filter more f-3",
                String.join("|", matches(html, "<li class=\"(filter[^\"]*)\"")));
        // Labels come in document order: the parent first, then the related filters as sorted.
        assertEquals("Europe|France|Spain", String.join("|", matches(html, "class=\"label\" title=\"[^\"]*\">([^<]*)</a>")));
        // With PLAIN, the count is printed as a bare number inside the metadata and count spans.
        assertTrue(html.contains("<span class=\"metadata\"><span class=\"count\">6</span></span>"));
        // The more link is the last item, and it closes the related list and then the parent item.
        assertTrue(html.contains("<li class=\"more-link last\"><a href=\"#\" class=\"label\" data-show-more-text=\"Show more\" data-show-less-text=\"Show less\">Show more</a></li></ol></li>"));

        // The related links keep the Europe filter (relatedInheritFilter): two filters each.
        for (String href : matches(html, "<li class=\"filter [^\"]*f-[36]\"><a href=\"([^\"]*)\"")) {
            // With limit -1 split keeps empty trailing pieces, so pieces minus one is the number
            // of "f=" in the href; 2 means Europe plus the related filter.
            assertEquals(href, 2, href.split("f=", -1).length - 1);
        }
    }

    @Test
    public void rendersACheckboxAndItsRelatedFiltersWithoutABaseQuery() throws Exception {
        Facet facet = new Facet();
        facet.setField("region");
        facet.setMaxCount(10);
        FacetFilter europe = filter("Europe", 10);
        europe.addRelatedFilter(filter("Spain", 3));

        // There is no base query here, and the checkbox value carries the filter's text with ":",
        // ";" and "=" written as hex character references.
        String html = html(new FacetFilterPatternModel(facet, null, europe, new Query(), null),
                new FacetFilterPatternParameters("Show less", true, FacetFilterTag.CountNumber.NONE,
                        FilterFormBuilder.SelectType.CHECKBOX, 0, false, true, true, true, true, "", "",
                        false, false, false, false, false, "count", null, 1, 0, "Show more"));

        // An unchecked checkbox adding the filter, and the related filter as text
        assertEquals("<li class=\"filter first last f-10\"><span class=\"expand\"></span><label class=\"label\" title=\"Europe\">"
                + "<input type=\"checkbox\" class=\"checkbox\" name=\"f\" value=\"region&#x3a;europe&#x3b;display&#x3d;Europe&#x3b;optional&#x3d;value\">"
                + "Europe</label><ol class=\"filter-list\"><li class=\"filter first last f-3\">Spain</li></ol></li>", html);
    }

    private static String html(FacetFilterPatternModel model, FacetFilterPatternParameters parameters) throws Exception {
        StringWriter out = new StringWriter();
        new FacetFilterPattern(out,
                new FacetFilterPatternServices(new JSPQueryFactory(),
                        new LocalizerImpl(Locale.ENGLISH, null, null),
                        new FormatterImpl(Locale.ENGLISH, new DateUtils()),
                        new RequestURIResolver(null, null),
                        new CssClassAggregator("filter", "", "")),
                model, parameters).html();
        return out.toString();
    }

    private static FacetFilter filter(String name, long count) {
        FacetFilter filter = new FacetFilter();
        filter.setField("region");
        // The actual value is the lower-case name and the display is the name as given, so values
        // read "europe" while labels read "Europe".
        filter.setValue(new Value<String>(name.toLowerCase(), name));
        filter.setCount(count);
        return filter;
    }

    private static java.util.List<String> matches(String text, String regex) {
        java.util.List<String> found = new java.util.ArrayList<String>();
        Matcher matcher = Pattern.compile(regex).matcher(text);
        while (matcher.find()) {
            // Only capture group 1 is collected, so every regex passed in needs exactly one group.
            found.add(matcher.group(1));
        }
        return found;
    }
}
