/*
 * Adds a Query to the path, title and context attributes RequestEvent already carries; the query
 * is a field, not an entry of the attribute map.
 */
package renretia.event;

import java.util.Map;

import renretia.model.Query;

/**
 * A request for a page that shows the results of a query.
 */
public class QueryEvent extends RequestEvent {

    private final Query query;

    public QueryEvent(Map<String, Object> context, String path, String pageTitle, Query query) {
        super(context, path, pageTitle);
        this.query = query;
    }

    public Query getQuery() {
        return query;
    }
}
