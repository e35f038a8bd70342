/*
 * Turns a relative date expression into a RelativeDate by summing its signed terms into one Joda
 * Period and adding that to the current time. The loop accepts terms only while each one starts
 * where the previous one ended, so the whole text must consist of terms.
 */
package renretia.util.parser;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.DateTime;
import org.joda.time.Period;

/**
 * Parses one or more signed amounts of a unit, relative to now: "-7d" is seven days ago, "-3M"
 * three months ago, "+1y-2w" a year from now less two weeks. The units are y (years), M (months),
 * w (weeks), d (days), h (hours), m (minutes) and s (seconds). Months and years follow the
 * calendar, so "-1M" on 31 March gives the last day of February. An empty expression is now.
 */
public class JodaDateExpressionParser implements DateExpressionParser {

    /**
     * One term is an optional sign, digits and a unit letter, with spaces allowed around it. Case
     * matters: M is months and m is minutes.
     */
    private static final Pattern TERM = Pattern.compile("\\s*([+-]?\\d+)([yMwdhms])\\s*");

    @Override
    public RelativeDate parse(String expression) {

        if (expression == null) {
            throw new IllegalArgumentException("No date expression");
        }

        Period period = new Period();
        Matcher matcher = TERM.matcher(expression);
        int end = 0;

        // Stops at the first gap. For "7dx3d" the second find starts at 3 while end is 2, so end
        // stays at 2 and the check below rejects the text.
        while (matcher.find() && matcher.start() == end) {

            // Too many digits make parseInt throw a NumberFormatException, which is itself an
            // IllegalArgumentException.
            int amount = Integer.parseInt(matcher.group(1));

            switch (matcher.group(2).charAt(0)) {
                // Each unit adds to its own field of the period, so repeated units add up ("1d2d"
                // is three days) and 24h is not turned into a day.
                case 'y': period = period.plusYears(amount); break;
                case 'M': period = period.plusMonths(amount); break;
                case 'w': period = period.plusWeeks(amount); break;
                case 'd': period = period.plusDays(amount); break;
                case 'h': period = period.plusHours(amount); break;
                case 'm': period = period.plusMinutes(amount); break;
                default: period = period.plusSeconds(amount); break;
            }

            end = matcher.end();
        }

        // Blank text matches no term and leaves end at 0, so the trim check lets it through as
        // now.
        if (end != expression.length() && !expression.trim().isEmpty()) {
            throw new IllegalArgumentException("Invalid date expression: " + expression);
        }

        return new RelativeDate(DateTime.now().plus(period).toDate(), expression);
    }

}
