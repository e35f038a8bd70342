/*
 * Gathers static helpers for pages: CSS names, key-value lists parsed from tag attributes, the
 * start time of the application, and a query's filters on one field. Each method works only on its
 * arguments or on the application singleton, and keeps no state between calls.
 */
package renretia.ui.jsp.util;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import renretia.RenreTiaApplication;
import renretia.model.Filter;
import renretia.model.Query;
import renretia.util.DateUtils;
import renretia.util.FormatterImpl;
import renretia.util.query.QueryUtils;

/**
 * Static helpers for the tags; they are also the EL functions of the tag library.
 */
public class Functions {

    /**
     * @return the name as a CSS class name, e.g. "3 Big Cats!" gives "_3-big-cats"
     */
    public static String formatAsCssName(String name) {
        // Builds a new formatter with the JVM default locale on every call, and that formatter
        // does the conversion.
        return new FormatterImpl(Locale.getDefault(), new DateUtils()).formatAsCssName(name);
    }

    /**
     * Splits "a=Label,b" into pairs; a key without a value maps to itself, so "b" gives b=b.
     * Keys and values are taken as written, spaces included.
     *
     * @return the pairs in the order given
     */
    public static Map<String, String> parseKeyValuePairs(String value, String pairSeparator, String keyValueSeparator) {
        Map<String, String> pairs = new LinkedHashMap<String, String>();
        // Pattern.quote makes separators such as "|" or "." literal. String.split drops trailing
        // empty parts, so "a,b," gives two pairs, while an empty value gives one pair mapping ""
        // to "".
        for (String pair : value.split(Pattern.quote(pairSeparator))) {
            // Only the first key-value separator splits, so "a=b=c" maps a to "b=c". A repeated
            // key keeps its first position in the map but takes the later value.
            int index = pair.indexOf(keyValueSeparator);
            if (index < 0) {
                pairs.put(pair, pair);
            } else {
                pairs.put(pair.substring(0, index), pair.substring(index + keyValueSeparator.length()));
            }
        }
        return pairs;
    }

    /**
     * @return the time the application started, in milliseconds, e.g. to make resource paths
     * change with each start
     */
    public static long applicationTimestamp() {
        return RenreTiaApplication.getInstance().getStartTime().getTime();
    }

    /**
     * @return the query's filters on the field, in query order
     */
    public static Filter[] getFiltersFromQueryByField(Query query, String field) {
        List<Filter> filters = QueryUtils.getFiltersForField(query.getFilters(), field);
        // toArray sizes the array itself from the empty one, so an empty list gives an empty
        // array.
        return filters.toArray(new Filter[0]);
    }
}
