package renretia.search;

import java.util.Map;

import renretia.model.Query;

/**
 * Copies queries and turns them into URL parameters and back. Whatever toParameters writes,
 * fromParameters reads back into an equal query.
 */
public interface QueryFactory {

    /**
     * @return a deep copy, so changing it leaves the original as it was
     */
    Query clone(Query query);

    /**
     * @return a deep copy set back to the first page, as the start of a new search
     */
    Query cloneAndReset(Query query);

    /**
     * @param parameters request parameters, already decoded, e.g. a servlet request's parameter
     *                   map
     */
    Query fromParameters(Map<String, String[]> parameters);

    /**
     * @param encode true to URL-encode the values
     * @return the query's URL parameters, leaving out defaults, hidden filters and transient
     * parameters
     */
    Map<String, String[]> toParameters(Query query, boolean encode);

    /**
     * @return the URL query string (without "?"), encoded for use in an HTML page
     */
    String getQueryString(Query query);

    /**
     * @param encode true to URL-encode the values, giving a query string to put in a URL
     * @return the URL query string (without "?")
     */
    String getQueryString(Query query, boolean encode);

    /**
     * @return "?" followed by {@link #getQueryString(Query)}: a link to the query relative to
     * the current page
     */
    String getQueryURL(Query query);

}
