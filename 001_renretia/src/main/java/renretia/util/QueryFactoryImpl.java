/*
 * Converts search queries to and from request parameter maps and query strings, and makes deep
 * copies of them. fromParameters walks every value of every request parameter and routes it
 * through setParameter into a new Query. toParameters compares each setting with DEFAULTS, a
 * never-changed new Query, fills an ordered map, drops transient names and then optionally
 * URL-encodes it. getQueryString and getQueryURL join that map into "name=value" pairs, so the
 * order of the map is the order of the string.
 */
package renretia.util;

import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.model.Filter;
import renretia.model.Parameter;
import renretia.model.Parameters;
import renretia.model.Query;
import renretia.model.Sort;
import renretia.model.Value;
import renretia.search.FilterParser;
import renretia.search.QueryFactory;

import static renretia.model.Query.QueryParameter.*;

/**
 * Copies queries and maps them to URL parameters (names in {@link Query.QueryParameter}) and
 * back. Only settings that differ from a new query's are written. Hidden filters are left out,
 * since the workflow that added them adds them again, and so is the text of a default query.
 * Custom parameters are written as "c.&lt;name&gt;" unless that name is one of the query's
 * transient parameters; other parameters are written under their own names. Request parameters
 * with no meaning of their own become other parameters.
 */
public class QueryFactoryImpl implements QueryFactory {

    private static final Logger logger = LoggerFactory.getLogger(QueryFactoryImpl.class);

    /**
     * Compared with, never changed; a setting equal to the new-query value is left out of
     * toParameters.
     */
    private static final Query DEFAULTS = new Query();

    /**
     * Does the URL encoding of toParameters and the HTML encoding of getQueryString(Query).
     */
    protected final Encoder encoder;

    private final FilterParser filterParser = new FilterParserImpl();

    public QueryFactoryImpl() {
        this(new JavaEncoder());
    }

    public QueryFactoryImpl(Encoder encoder) {
        this.encoder = encoder;
    }

    @Override
    public Query clone(Query query) {
        Query copy = new Query();
        // A new Value with the same actual object, so changing the copy's display does not touch
        // the original.
        copy.setValue(query.getValue() != null ? copy(query.getValue()) : null);
        copy.setDefaultQuery(query.isDefaultQuery());
        for (Filter filter : query.getFilters()) {
            // Each filter is copied, so filters changed on the copy do not affect the source
            // query.
            copy.addFilter(filter.copy());
        }
        copy.setPage(query.getPage());
        copy.setResultsPerPage(query.getResultsPerPage());
        copy.setMaxResults(query.getMaxResults());
        copy.setFacets(query.getFacets());
        copy.setFacetsEnabled(query.isFacetsEnabled());
        copy.setFields(query.getFields());
        // The list is new but holds the same Sort objects.
        copy.getSorts().addAll(query.getSorts());
        copy.setType(query.getType());
        copy.setCollection(query.getCollection());
        copy.setView(query.getView());
        copy.setGrouping(query.isGrouping());
        copy.setAutoCorrected(query.isAutoCorrected());
        copy.setUser(query.getUser());
        // New Parameters objects with new value lists, so adding values to the copy leaves the
        // source alone; the value objects themselves are shared.
        copy.setCustomParameters(copy(query.getCustomParameters()));
        copy.setOtherParameters(copy(query.getOtherParameters()));
        copy.getTransientParameters().addAll(query.getTransientParameters());
        return copy;
    }

    @Override
    public Query cloneAndReset(Query query) {
        Query copy = clone(query);
        // Only the page differs from clone: it goes back to 1, as needed when a change to the
        // query alters the results.
        copy.setPage(1);
        return copy;
    }

    /**
     * A parameter value that cannot be read (a bad number, filter or query type) is logged and
     * skipped.
     */
    @Override
    public Query fromParameters(Map<String, String[]> parameters) {
        Query query = new Query();

        for (Map.Entry<String, String[]> parameter : parameters.entrySet()) {
            String name = parameter.getKey();
            String[] values = parameter.getValue();
            // A parameter without a name or values is skipped rather than failing the whole query.
            if (name == null || values == null || values.length == 0) {
                continue;
            }
            for (String value : values) {
                try {
                    // Each value is applied in order, so repeated names add filters and sorts but
                    // the last value wins for single settings.
                    setParameter(query, name, value);
                } catch (IllegalArgumentException e) {
                    logger.warn("Ignoring request parameter {}={}: {}", name, value, e.getMessage());
                }
            }
        }

        return query;
    }

    /**
     * Applies one value of a request parameter to the query. Single-valued settings take the last
     * value given.
     */
    private void setParameter(Query query, String name, String value) {
        // Known setting names are tested before the custom prefix, and anything left becomes an
        // other parameter, so no name is ever dropped here.
        if (name.equals(QUERY.toString())) {
            query.setValue(value);
        } else if (name.equals(FILTER.toString())) {
            // An empty filter value is ignored instead of being handed to the parser.
            if (!value.isEmpty()) {
                query.addFilter(filterParser.parse(value));
            }
        } else if (name.equals(PAGE.toString())) {
            query.setPage(Long.parseLong(value.trim()));
        } else if (name.equals(RESULTS_PER_PAGE.toString())) {
            query.setResultsPerPage(Long.parseLong(value.trim()));
        } else if (name.equals(MAX_RESULTS.toString())) {
            query.setMaxResults(Long.parseLong(value.trim()));
        } else if (name.equals(FACETS.toString())) {
            query.setFacets(value);
        } else if (name.equals(FACETS_ENABLED.toString())) {
            // Boolean.parseBoolean never throws; any text other than "true", in any case, gives
            // false.
            query.setFacetsEnabled(Boolean.parseBoolean(value.trim()));
        } else if (name.equals(FIELDS.toString())) {
            query.setFields(value);
        } else if (name.equals(SORT.toString())) {
            if (!value.trim().isEmpty()) {
                query.getSorts().add(Sort.parse(value));
            }
        } else if (name.equals(TYPE.toString())) {
            // Upper-casing lets the type be given in any case; an unknown name throws
            // IllegalArgumentException and is logged by fromParameters.
            query.setType(Query.Type.valueOf(value.trim().toUpperCase()));
        } else if (name.equals(COLLECTION.toString())) {
            query.setCollection(value);
        } else if (name.equals(VIEW.toString())) {
            query.setView(value);
        } else if (name.equals(GROUPING.toString())) {
            query.setGrouping(Boolean.parseBoolean(value.trim()));
        } else if (name.startsWith(Query.CUSTOM_PARAMETER_PREFIX)) {
            // The prefix is cut off, so the query stores the bare name and toParameters adds the
            // prefix again.
            query.addCustomParameter(name.substring(Query.CUSTOM_PARAMETER_PREFIX.length()), value);
        } else {
            query.addOtherParameter(name, value);
        }
    }

    @Override
    public Map<String, String[]> toParameters(Query query, boolean encode) {
        // A LinkedHashMap keeps the query text first, then filters, the settings, custom and then
        // other parameters, which fixes the order of the query string.
        Map<String, String[]> parameters = new LinkedHashMap<String, String[]>();

        // A default query's text is left out, so reading the parameters back yields a query with
        // no text.
        if (query.hasValue() && !query.isDefaultQuery()) {
            put(parameters, QUERY, query.getValue().getActualAsString());
        }

        // Each filter is written as its string form, one value per filter, under the same name.
        String[] filters = query.getFilters(false).stream().map(String::valueOf).toArray(String[]::new);
        if (filters.length > 0) {
            parameters.put(FILTER.toString(), filters);
        }

        // Only values that differ from a new query are written, so a query on page 1 with default
        // settings gives an empty map.
        if (query.getPage() != DEFAULTS.getPage()) {
            put(parameters, PAGE, Long.toString(query.getPage()));
        }
        if (query.getResultsPerPage() != DEFAULTS.getResultsPerPage()) {
            put(parameters, RESULTS_PER_PAGE, Long.toString(query.getResultsPerPage()));
        }
        if (query.getMaxResults() != DEFAULTS.getMaxResults()) {
            put(parameters, MAX_RESULTS, Long.toString(query.getMaxResults()));
        }
        if (query.getFacets() != null && !query.getFacets().equals(DEFAULTS.getFacets())) {
            put(parameters, FACETS, query.getFacets());
        }
        if (query.isFacetsEnabled() != DEFAULTS.isFacetsEnabled()) {
            put(parameters, FACETS_ENABLED, Boolean.toString(query.isFacetsEnabled()));
        }
        if (query.getFields() != null && !query.getFields().equals(DEFAULTS.getFields())) {
            put(parameters, FIELDS, query.getFields());
        }
        if (!query.getSorts().isEmpty()) {
            parameters.put(SORT.toString(), query.getSorts().stream().map(String::valueOf).toArray(String[]::new));
        }
        if (query.getType() != null && query.getType() != DEFAULTS.getType()) {
            put(parameters, TYPE, query.getType().name());
        }
        // Collection and view are compared with null or empty rather than with DEFAULTS.
        if (query.getCollection() != null && !query.getCollection().isEmpty()) {
            put(parameters, COLLECTION, query.getCollection());
        }
        if (query.getView() != null && !query.getView().isEmpty()) {
            put(parameters, VIEW, query.getView());
        }
        if (query.isGrouping() != DEFAULTS.isGrouping()) {
            put(parameters, GROUPING, Boolean.toString(query.isGrouping()));
        }

        // Custom parameters come before other parameters, and putValues never replaces a name
        // already present, so a setting wins over a parameter that shares its name.
        for (Parameter parameter : query.getCustomParameters().getParameterList()) {
            putValues(parameters, Query.CUSTOM_PARAMETER_PREFIX + parameter.getName(), parameter);
        }
        for (Parameter parameter : query.getOtherParameters().getParameterList()) {
            putValues(parameters, parameter.getName(), parameter);
        }

        // Runs before encoding, on the plain names, and drops any key equal to a transient name,
        // whichever step wrote it.
        parameters.keySet().removeAll(query.getTransientParameters());

        if (encode) {
            Map<String, String[]> encoded = new LinkedHashMap<String, String[]>();
            for (Map.Entry<String, String[]> parameter : parameters.entrySet()) {
                String[] values = new String[parameter.getValue().length];
                for (int i = 0; i < values.length; i++) {
                    // Names and values are each encoded separately, so an "&" or "=" inside a
                    // value cannot split the pair.
                    values[i] = encoder.encodeForURL(parameter.getValue()[i]);
                }
                encoded.put(encoder.encodeForURL(parameter.getKey()), values);
            }
            parameters = encoded;
        }

        return parameters;
    }

    @Override
    public String getQueryString(Query query) {
        // URL-encoded first and then HTML-encoded, for a string that goes into an HTML page.
        return encoder.encodeForHTML(getQueryString(query, true));
    }

    @Override
    public String getQueryString(Query query, boolean encode) {
        StringBuilder buf = new StringBuilder();
        // A name with several values gives one pair per value, e.g. a key "x" with values "1" and
        // "2" gives "x=1&x=2"; an empty map gives "".
        for (Map.Entry<String, String[]> parameter : toParameters(query, encode).entrySet()) {
            for (String value : parameter.getValue()) {
                if (buf.length() > 0) {
                    buf.append('&');
                }
                buf.append(parameter.getKey()).append('=').append(value);
            }
        }
        return buf.toString();
    }

    @Override
    public String getQueryURL(Query query) {
        // A query with only default settings gives just "?".
        return "?" + getQueryString(query);
    }

    private static void put(Map<String, String[]> parameters, Query.QueryParameter name, String value) {
        parameters.put(name.toString(), new String[]{value});
    }

    /**
     * Writes the parameter's values under the name, unless a setting of the query already took
     * that name. A parameter without values is left out.
     */
    private static void putValues(Map<String, String[]> parameters, String name, Parameter parameter) {
        // Null values are dropped and the rest turned into strings, so a parameter holding only
        // nulls is not written.
        String[] values = ((java.util.List<Object>) parameter.getValues()).stream()
                .filter(v -> v != null).map(String::valueOf).toArray(String[]::new);
        if (values.length > 0 && !parameters.containsKey(name)) {
            parameters.put(name, values);
        }
    }

    private static Value copy(Value value) {
        // The display is copied only when it was set explicitly, so an unset display stays unset
        // in the copy.
        Value copy = new Value(value.getActual());
        if (value.hasDisplay()) {
            copy.setDisplay(value.getDisplay());
        }
        return copy;
    }

    private static Parameters copy(Parameters parameters) {
        Parameters copy = new Parameters();
        for (Parameter parameter : parameters.getParameterList()) {
            // A new parameter with the same name and a new list of the same values.
            Parameter<Object> parameterCopy = new Parameter<Object>(parameter.getName());
            parameterCopy.getValues().addAll(parameter.getValues());
            copy.setParameter(parameterCopy);
        }
        return copy;
    }
}
