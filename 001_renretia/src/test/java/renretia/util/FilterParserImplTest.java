/*
 * Checks that FilterParserImpl turns a Filter's text form, its toString, back into an equal
 * filter. Flags, display text, ranges and dates must all survive. Text that merely looks like a
 * range or a date must stay a String.
 */
package renretia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import org.junit.Test;

import renretia.model.FacetFilter;
import renretia.model.Filter;
import renretia.model.Value;
import renretia.model.values.Range;

public class FilterParserImplTest {

    private final FilterParserImpl parser = new FilterParserImpl();

    /**
     * A round trip must give an equal filter that prints the same text and keeps the display of
     * its value.
     */
    private void assertReadBack(Filter filter) {
        String text = filter.toString();
        // The text must not contain "|", because a facet query key joins its parts with "|" and is
        // split on it, as the second test does.
        assertFalse(text, text.contains("|"));

        Filter parsed = parser.parse(text);
        assertEquals(text, filter, parsed);
        assertEquals(text, parsed.toString());
        assertEquals(filter.getValue().getDisplay(), parsed.getValue().getDisplay());
    }

    @Test
    public void aFiltersTextParsesBackToAnEqualFilter() {
        // Field, value and display contain ":", ";", "|" and a backslash, which the text form must
        // escape and the parser must undo.
        Filter<String> text = new Filter<>("a:b;c", "x|y; \\z", "Shown; here");
        text.setExclude(true);
        text.setHidden(true);
        text.setMatch(Filter.Match.PARTIAL);
        text.setOptional(Filter.Optional.VALUE);
        text.setGroup(0);
        assertReadBack(text);

        // Text that looks like a range or a date stays text.
        assertReadBack(new Filter<>("-f", "[1 TO 2]"));
        // A date-shaped string parses back as a String, so the value's type comes from the text
        // form and not from how the value looks.
        assertEquals(String.class, parser.parse(new Filter<>("f", "2011-12-23T00:00:00.000Z").toString()).getValue().getActual().getClass());

        Range<Object> range = new Range<>("a b", "*");
        range.setFromExcluded(true);
        // An open upper end ("*") and an excluded lower end must both survive.
        assertReadBack(new Filter<>("price", range));

        Date date = new Date(1324598400123L);
        assertReadBack(new Filter<>("date", date));
        assertEquals(date, parser.parse(new Filter<>("date", date).toString()).getValue().getActual());
    }

    @Test
    public void aDateRangeFacetFilterSurvivesAFacetQueryKey() {
        FacetFilter<Range<Date>> older = new FacetFilter<>();
        older.setField("published");
        older.setValue(new Value<>(new Range<>(null, new Date(1356998399999L)), "2012 and older"));

        String key = "DateRange|5|" + older;
        // Index 2 is the filter's text; this works only because the filter text holds no "|".
        Filter parsed = parser.parse(key.split("\\|")[2]);

        Range range = (Range) parsed.getValue().getActual();
        assertTrue(range.isFromEmpty());
        assertEquals(new Date(1356998399999L), range.getTo());
        assertEquals("2012 and older", parsed.getValue().getDisplay());
        assertEquals(older, parsed);
    }
}
