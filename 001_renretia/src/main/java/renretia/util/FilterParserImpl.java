/*
 * Parses filter text into a Filter in one pass. The text is an optional leading "-" for exclusion,
 * then the field up to the first unescaped colon, then a value and ";"-separated name=argument
 * options. Backslash escapes are honoured while searching, kept while splitting and dropped only
 * when a piece is read, so an escaped colon, semicolon or " TO " stays part of its text. Malformed
 * input raises IllegalArgumentException or NumberFormatException, and no partial filter is
 * returned.
 */
package renretia.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import renretia.model.Filter;
import renretia.model.Value;
import renretia.model.values.Range;
import renretia.search.FilterParser;

/**
 * Reads the filter text described at {@link Filter}, e.g.
 * "-date:[2011-01-01T00:00:00.000Z TO *];display=Since 2011;group=1". Dates come back as Dates
 * and ranges as Ranges; any other value, numbers included, comes back as text.
 */
public class FilterParserImpl implements FilterParser {

    /**
     * The spaces are part of the separator, so "[1 TO 5]" is a range and "[1TO5]" is read as text.
     */
    private static final String RANGE_SEPARATOR = " TO ";

    @Override
    public Filter parse(String text) {
        if (text == null) {
            throw new IllegalArgumentException("No filter text");
        }

        Filter filter = new Filter();
        int start = 0;
        // Only the first character marks exclusion, so "--x:y" gives the field "-x".
        if (text.startsWith("-")) {
            filter.setExclude(true);
            start = 1;
        }

        // Escaped colons are skipped, so "a\:b:c" gives the field "a:b" and the value "c".
        int colon = indexOfUnescaped(text, ":", start);
        if (colon < 0) {
            throw new IllegalArgumentException("Not a filter, there is no field: " + text);
        }
        filter.setField(unescape(text.substring(start, colon)));

        // There is always at least one part, the value, even for "f:", which gives an empty value.
        List<String> parts = splitUnescaped(text.substring(colon + 1), ';');
        filter.setValue(new Value(parseValue(parts.get(0))));

        for (String option : parts.subList(1, parts.size())) {
            // The name is cut at the first "=" and is not unescaped; only the argument is.
            int equals = option.indexOf('=');
            String name = equals < 0 ? option : option.substring(0, equals);
            String argument = equals < 0 ? "" : unescape(option.substring(equals + 1));
            // A repeated option sets the filter again, so the last one wins. An empty option, e.g.
            // one left by a trailing ";", falls to the default and throws.
            switch (name) {
                case "display":
                    filter.getValue().setDisplay(argument);
                    break;
                case "match":
                    // The argument is upper-cased first, so lower-case arguments match the
                    // constants. valueOf throws IllegalArgumentException for a name that is not a
                    // constant.
                    filter.setMatch(Filter.Match.valueOf(argument.toUpperCase()));
                    break;
                case "optional":
                    filter.setOptional(Filter.Optional.valueOf(argument.toUpperCase()));
                    break;
                case "hidden":
                    // Any argument after "hidden=" is ignored.
                    filter.setHidden(true);
                    break;
                case "group":
                    // A missing or non-numeric argument throws NumberFormatException.
                    filter.setGroup(Integer.parseInt(argument));
                    break;
                default:
                    throw new IllegalArgumentException("Unknown filter option " + name + " in " + text);
            }
        }

        return filter;
    }

    private Object parseValue(String raw) {
        if (raw.isEmpty()) {
            // An empty value gives a filter whose value holds null.
            return null;
        }
        // A leading backslash marks text that would otherwise read as a range or a date.
        if (raw.startsWith("\\")) {
            return unescape(raw);
        }
        // Either bracket kind may open or close, so "[1 TO 5}" includes 1 and excludes 5.
        // Bracketed text without an unescaped " TO " falls through and is read as a date or as
        // text, brackets included.
        if ((raw.startsWith("[") || raw.startsWith("{")) && (raw.endsWith("]") || raw.endsWith("}"))) {
            String inside = raw.substring(1, raw.length() - 1);
            int separator = indexOfUnescaped(inside, RANGE_SEPARATOR, 0);
            if (separator >= 0) {
                // Each bound is read on its own, e.g. "[2011-01-01T00:00:00.000Z TO *]" gives a
                // from bound read as a date when it matches Filter.DATE_PATTERN, and a null to
                // bound.
                Range<Object> range = new Range<Object>(parseBound(inside.substring(0, separator)),
                        parseBound(inside.substring(separator + RANGE_SEPARATOR.length())));
                range.setFromExcluded(raw.startsWith("{"));
                range.setToExcluded(raw.endsWith("}"));
                return range;
            }
        }
        if (raw.matches(Filter.DATE_PATTERN)) {
            return parseDate(raw);
        }
        return unescape(raw);
    }

    private Object parseBound(String raw) {
        // A bare "*" is an open end, while an escaped "\*" unescapes to the text "*".
        if (raw.equals("*")) {
            return null;
        }
        if (raw.matches(Filter.DATE_PATTERN)) {
            return parseDate(raw);
        }
        return unescape(raw);
    }

    private Date parseDate(String text) {
        // A new format is made per call, since a SimpleDateFormat must not be shared between
        // threads. UTC is set so the parsed instant does not depend on the JVM zone.
        SimpleDateFormat format = new SimpleDateFormat(Filter.DATE_FORMAT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return format.parse(text);
        } catch (ParseException e) {
            // Text that matches the pattern but is rejected by the format is reported as
            // IllegalArgumentException, like other bad input.
            throw new IllegalArgumentException("Not a date: " + text, e);
        }
    }

    /**
     * @return the index of the first occurrence of the token that is not escaped, or -1
     */
    private static int indexOfUnescaped(String text, String token, int from) {
        for (int i = from; i < text.length(); i++) {
            // A backslash skips the character after it, so neither that character nor a token
            // starting there can match. For example, in "a\:b:c" the colon found is at index 4.
            if (text.charAt(i) == '\\') {
                i++;
            } else if (text.startsWith(token, i)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Splits on the separator where it is not escaped, keeping the escapes in the parts.
     */
    private static List<String> splitUnescaped(String text, char separator) {
        List<String> parts = new ArrayList<String>();
        int start = 0;
        int next;
        // Escapes stay in the parts so that the value and option readers can still find unescaped
        // tokens. For example, "a;b\;c" gives "a" and "b\;c", and a trailing ";" gives a final
        // empty part.
        while ((next = indexOfUnescaped(text, String.valueOf(separator), start)) >= 0) {
            parts.add(text.substring(start, next));
            start = next + 1;
        }
        parts.add(text.substring(start));
        return parts;
    }

    /**
     * Drops each escaping backslash, reading "\p" as '|'.
     */
    private static String unescape(String text) {
        StringBuilder buf = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // A lone backslash at the end is kept; "\\" gives one backslash and "\:" gives ":".
            if (c == '\\' && i + 1 < text.length()) {
                char next = text.charAt(++i);
                buf.append(next == 'p' ? '|' : next);
            } else {
                buf.append(c);
            }
        }
        return buf.toString();
    }
}
