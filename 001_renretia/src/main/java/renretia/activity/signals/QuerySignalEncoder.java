/*
 * Converts a Query into a flat map for a signal and back. encode lowercases and trims the query
 * text and the filter field names, and writes each filter as field/value with any slash inside
 * either part escaped as %2F. decode rebuilds a Query from the query text and the encoded filter
 * strings; it does not read the filter_field list.
 */
package renretia.activity.signals;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.model.Filter;
import renretia.model.Query;

public class QuerySignalEncoder {

    private static final Logger logger = LoggerFactory.getLogger(QuerySignalEncoder.class);

    public static final String PARAMETER_QUERY = "query";

    public static final String PARAMETER_FILTER_FIELDS = "filter_field";

    public static final String PARAMETER_FILTERS = "filter";

    public static final String FILTER_SEPARATOR = "/";

    public static final String FILTER_SEPARATOR_ENC = "%2F";

    public static Map<String, Object> encode(Query query) {
        Map<String, Object> map = new HashMap<>();

        // A null query gives an empty map, and decoding that map yields an empty Query.
        if (query != null) {
            map.put(PARAMETER_QUERY, normalise(query.getValue().getDisplay()));

            List<Filter> queryFilters = query.getFilters(false);
            List<String> filters = new ArrayList(queryFilters.size());
            List<String> filterFields = new ArrayList(queryFilters.size());

            // Both lists are filled in the same pass, so index i of filter_field and of filter
            // describes the same filter. Only the field list is normalised; the encoded filter
            // keeps its original case.
            queryFilters.forEach(f -> {
                        filterFields.add(normalise(f.getField()));
                        filters.add(encode(f));
                    }
            );

            map.put(PARAMETER_FILTER_FIELDS, filterFields);
            map.put(PARAMETER_FILTERS, filters);
        }

        return map;
    }

    /**
     * Encode a Filter to a string of the format
     * <field>/<escaped-value>, with separators in field and value escaped
     *
     * @param f filter to be converted to an encoded string
     */
    public static String encode(Filter f) {
        // Handle case where we have a filter with an empty value

        String filterValue = (f != null && f.getValue() != null)
                ? f.getValue().getActualAsString().replaceAll(FILTER_SEPARATOR, FILTER_SEPARATOR_ENC)
                : "";

        // Example: field a/b with value x/y encodes to a%2Fb/x%2Fy, a null value gives a/, and a
        // null filter or null field gives null.
        return f != null && f.getField() != null
                ? f.getField().replaceAll(FILTER_SEPARATOR, FILTER_SEPARATOR_ENC) + FILTER_SEPARATOR + filterValue
                : null;
    }

    /**
     * Decode a string in the <field>/<escaped-value> format back to a Filter,
     * or null if it does not have that format
     */
    public static Filter decode(String encodedFilter) {
        int separatorIndex = encodedFilter != null ? encodedFilter.indexOf(FILTER_SEPARATOR) : -1;
        Filter result = null;

        // Because slashes inside the field were escaped, the first slash is the separator. Index 0
        // means an empty field and is rejected, while an empty value after the slash is accepted.
        if (separatorIndex > 0 && (separatorIndex + FILTER_SEPARATOR.length()) <= encodedFilter.length()) {
            // Example: a%2Fb/x%2Fy decodes back to field a/b and value x/y, always as a String
            // filter whatever the original value type was.
            String field = encodedFilter.substring(0, separatorIndex).replaceAll(FILTER_SEPARATOR_ENC, FILTER_SEPARATOR);
            String value = encodedFilter.substring(separatorIndex + FILTER_SEPARATOR.length()).replaceAll(FILTER_SEPARATOR_ENC, FILTER_SEPARATOR);

            result = new Filter<String>(field, value);
        }

        return result;
    }

    public static Query decode(Map<String, Object> map) {
        Query query = new Query();

        if (map != null) {
            if (map.containsKey(PARAMETER_QUERY) && map.get(PARAMETER_QUERY) != null) {
                // The text was stored in normalised form, so the decoded query value is lowercased
                // and trimmed.
                query.setValue(map.get(PARAMETER_QUERY).toString());
            }

            if (map.containsKey(PARAMETER_FILTERS) && map.get(PARAMETER_FILTERS) instanceof List) {
                List<String> encodedFilters = (List<String>) map.get(PARAMETER_FILTERS);

                if (encodedFilters != null) {
                    encodedFilters.forEach(encodedFilter -> {
                        Filter filter = decode(encodedFilter);
                        logger.trace("Decoding {} to {}", encodedFilter, filter);
                        query.addFilter(filter);
                    });
                }
            }
        }

        return query;
    }

    /**
     * Normalise the given string by lower-casing and trimming it; null becomes an empty string
     */
    protected static String normalise(String s) {
        return s != null
                ? s.toLowerCase().trim()
                : "";
    }

}
