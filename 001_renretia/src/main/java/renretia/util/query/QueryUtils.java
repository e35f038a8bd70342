/*
 * Static helpers that pick filters out of a list by field, or by field and value, and build a
 * minimal default query.
 */
package renretia.util.query;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import renretia.model.Filter;
import renretia.model.Query;
import renretia.model.Value;

/**
 * Helpers for queries and their filters.
 */
public class QueryUtils {

    /**
     * @return the filters on the field, in order; a new list, empty when there are none
     */
    public static List<Filter> getFiltersForField(List<Filter> filters, String field) {
        List<Filter> filtersForField = new ArrayList<Filter>();
        for (Filter filter : filters) {
            // Objects.equals lets a null field match filters whose field is null.
            if (Objects.equals(filter.getField(), field)) {
                filtersForField.add(filter);
            }
        }
        return filtersForField;
    }

    /**
     * Values are compared by their text, as {@link Value#equals(Object)} does, so "5" finds a
     * filter on the Long 5.
     *
     * @return the first filter on the field with the given actual value, or null
     */
    public static Filter getFilter(List<Filter> filters, String field, Object actual) {
        // Wrapping the actual value lets Value's equality decide the match, rather than the raw
        // object's own equals.
        Value<Object> value = new Value<Object>(actual);
        // Only the field's filters are scanned, in list order, so when a value repeats the
        // earliest filter wins.
        for (Filter filter : getFiltersForField(filters, field)) {
            if (value.equals(filter.getValue())) {
                return filter;
            }
        }
        return null;
    }

    /**
     * @return a query for the first result of the platform's default query: no text, one result
     * and no facets
     */
    public static Query singleResultDefaultQuery() {
        Query query = new Query();
        // The default flag stands in for query text, and one result with facets off keeps the
        // request small.
        query.setDefaultQuery(true);
        query.setResultsPerPage(1);
        query.setFacetsEnabled(false);
        return query;
    }
}
