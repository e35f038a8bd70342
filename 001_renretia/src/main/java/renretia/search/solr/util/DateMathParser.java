/*
 * Evaluates date math in one pass over the expression. Each step reads an operator, then a number
 * for '+' and '-', then a unit name, and applies the step to a UTC Calendar that starts at now.
 * unit maps names to Calendar fields, and round clears the finer fields for '/'.
 */
package renretia.search.solr.util;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Applies Solr date math, such as the "+1MONTH" gap of a date range facet, to a date. Like Solr,
 * it works in UTC.
 * <p/>
 * An expression is a sequence of operations applied in order to "now": "+N UNIT" or "-N UNIT" adds
 * or subtracts, "/UNIT" rounds down to the start of the unit. For example, with now at
 * 2020-03-15T10:30:00Z, "/DAY+1MONTH" gives 2020-04-15T00:00:00Z. The units are YEAR, MONTH, DAY
 * (also DATE), HOUR, MINUTE, SECOND and MILLI (also MILLISECOND), each also with a plural "S".
 */
public class DateMathParser {

    /**
     * A fixed UTC zone, so rounding to DAY gives midnight UTC whatever the server's default zone
     * is.
     */
    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    /**
     * Maps unit names to Calendar fields and is filled once in the static block; the keys are
     * upper case to match the upper-casing done in unit.
     */
    private static final Map<String, Integer> UNITS = new HashMap<String, Integer>();

    static {
        UNITS.put("YEAR", Calendar.YEAR);
        UNITS.put("MONTH", Calendar.MONTH);
        UNITS.put("DAY", Calendar.DATE);
        UNITS.put("DATE", Calendar.DATE);
        UNITS.put("HOUR", Calendar.HOUR_OF_DAY);
        UNITS.put("MINUTE", Calendar.MINUTE);
        UNITS.put("SECOND", Calendar.SECOND);
        UNITS.put("MILLI", Calendar.MILLISECOND);
        UNITS.put("MILLISECOND", Calendar.MILLISECOND);
    }

    /**
     * The fields below each rounding unit, cleared when rounding to it.
     */
    private static final int[] FIELDS = {Calendar.YEAR, Calendar.MONTH, Calendar.DATE, Calendar.HOUR_OF_DAY,
            Calendar.MINUTE, Calendar.SECOND, Calendar.MILLISECOND};

    /**
     * When null, parseMath uses the current time at each call.
     */
    private Date now;

    /**
     * Sets the date the expressions start from. Without it, the current time is used.
     */
    public void setNow(Date now) {
        this.now = now;
    }

    /**
     * @param math a date math expression; "" gives now
     * @return now with the operations applied
     * @throws ParseException when an operation, number or unit cannot be read; the error offset
     *                        is the position in the expression
     */
    public Date parseMath(String math) throws ParseException {

        // Locale.ROOT gives a Gregorian calendar whatever the default locale is.
        Calendar calendar = Calendar.getInstance(UTC, Locale.ROOT);
        calendar.setTime(now != null ? now : new Date());

        int position = 0;
        while (position < math.length()) {

            char op = math.charAt(position);
            if (op != '+' && op != '-' && op != '/') {
                throw new ParseException("Expected '+', '-' or '/' in date math: " + math, position);
            }
            // start now points just past the operator, and error offsets refer to it.
            int start = ++position;

            int amount = 0;
            if (op != '/') {
                while (position < math.length() && Character.isDigit(math.charAt(position))) {
                    position++;
                }
                // No digits after '+' or '-', as in "+MONTH", fails here with the offset just
                // after the operator.
                if (position == start) {
                    throw new ParseException("Expected a number in date math: " + math, start);
                }
                // A run of digits beyond the int range makes parseInt throw NumberFormatException
                // rather than ParseException.
                amount = Integer.parseInt(math.substring(start, position));
                start = position;
            }

            // The unit is the run of letters that follows, so a space, as in "+1 DAY", leaves an
            // empty unit and fails below.
            while (position < math.length() && Character.isLetter(math.charAt(position))) {
                position++;
            }
            Integer field = unit(math.substring(start, position));
            if (field == null) {
                throw new ParseException("Unknown unit in date math: " + math, start);
            }

            if (op == '/') {
                round(calendar, field);
            } else {
                // Calendar.add adjusts larger fields and clamps the day, e.g. 2020-01-31 plus one
                // MONTH gives 2020-02-29.
                calendar.add(field, op == '+' ? amount : -amount);
            }
        }
        return calendar.getTime();
    }

    private static Integer unit(String name) {
        String key = name.toUpperCase(Locale.ROOT);
        Integer field = UNITS.get(key);
        // A plural is tried by dropping one trailing "S", so "MONTHS" finds MONTH.
        if (field == null && key.endsWith("S")) {
            field = UNITS.get(key.substring(0, key.length() - 1));
        }
        return field;
    }

    /**
     * Sets every field finer than the unit to its lowest value.
     */
    private static void round(Calendar calendar, int unit) {
        // Every field after the unit in FIELDS is set to its minimum: "/DAY" on 10:30:00.250 sets
        // hour, minute, second and milli to 0, and "/MONTH" also sets the day to 1.
        boolean below = false;
        for (int field : FIELDS) {
            if (below) {
                calendar.set(field, calendar.getActualMinimum(field));
            }
            if (field == unit) {
                below = true;
            }
        }
    }
}
