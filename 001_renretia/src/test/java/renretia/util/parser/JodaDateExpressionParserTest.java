/*
 * Checks JodaDateExpressionParser, whose expressions are one or more signed amount-and-unit terms
 * applied in turn to the current time, and the week range of DateRangeUtils. Text that is not such
 * a term, anywhere in the expression, is refused with IllegalArgumentException.
 */
package renretia.util.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Date;
import java.util.Locale;

import org.joda.time.DateTime;
import org.junit.Test;

import renretia.model.values.Range;
import renretia.util.DateRangeUtils;

public class JodaDateExpressionParserTest {

    private final DateExpressionParser parser = new JodaDateExpressionParser();

    @Test
    public void relativeExpressionsGiveDatesBeforeNow() {

        // The clock is read before and after parsing to bracket the instant, since parse reads the
        // current time itself somewhere in between.
        DateTime before = DateTime.now();
        Date sevenDays = parser.parse("-7d");
        Date threeMonths = parser.parse("-3M");
        // Terms chain left to right: one year forward, then two weeks back.
        Date combined = parser.parse("+1y-2w");
        DateTime after = DateTime.now();

        assertBetween(before.minusDays(7), after.minusDays(7), sevenDays);
        assertBetween(before.minusMonths(3), after.minusMonths(3), threeMonths);
        assertBetween(before.plusYears(1).minusWeeks(2), after.plusYears(1).minusWeeks(2), combined);
    }

    @Test
    public void malformedExpressionsAreRefused() {

        // Each case breaks the form in a different way: a spelled-out unit, an unknown unit,
        // leading text and trailing text.
        for (String expression : new String[] {"7 days", "-7x", "x-7d", "-7d x"}) {
            try {
                parser.parse(expression);
                fail("parsed " + expression);
            } catch (IllegalArgumentException expected) {
                // refused
            }
        }
    }

    @Test
    public void aSundayEndsItsWeekWhereverTheWeekStarts() {

        Locale locale = Locale.getDefault();
        // Under the US default locale, whose weeks start on Sunday, the expected range still runs
        // from Monday 00:00 to the given Sunday's last millisecond. So the week does not follow
        // the locale's first day.
        Locale.setDefault(Locale.US);
        try {
            Range<Date> week = DateRangeUtils.getCurrentWeek(new DateTime(2024, 6, 16, 12, 0).toDate());

            assertEquals(new DateTime(2024, 6, 10, 0, 0).toDate(), week.getFrom());
            assertEquals(new DateTime(2024, 6, 16, 23, 59, 59, 999).toDate(), week.getTo());
        } finally {
            // The default locale is JVM-wide, so it is put back even when an assertion fails.
            Locale.setDefault(locale);
        }
    }

    /**
     * Both ends are inclusive: a date equal to from or to passes.
     */
    private static void assertBetween(DateTime from, DateTime to, Date date) {
        assertTrue(date + " not in " + from + " .. " + to,
                !date.before(from.toDate()) && !date.after(to.toDate()));
    }

}
