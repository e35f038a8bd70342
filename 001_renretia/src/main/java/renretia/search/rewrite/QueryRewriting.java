/*
 * Makes new queries for links by deep-copying the current query through a QueryFactoryImpl and
 * adding a copy of the filter, so the query being shown stays untouched.
 */
package renretia.search.rewrite;

import renretia.model.Filter;
import renretia.model.Query;
import renretia.search.QueryFactory;
import renretia.util.QueryFactoryImpl;

/**
 * Builds the queries behind links, such as "add this facet filter", from the current query. The
 * current query is never changed.
 */
public class QueryRewriting {

    /**
     * One factory shared by all the static methods.
     */
    private static final QueryFactory queryFactory = new QueryFactoryImpl();

    /**
     * @return a copy of the query, on the same page, with a copy of the filter added unless an
     * equal filter is already applied
     */
    public static Query addFilter(Query query, Filter filter) {
        return add(queryFactory.clone(query), filter);
    }

    /**
     * @return like {@link #addFilter(Query, Filter)}, but back on the first page, since the
     * filter changes the results
     */
    public static Query addFilterAndReset(Query query, Filter filter) {
        return add(queryFactory.cloneAndReset(query), filter);
    }

    /**
     * Changes only the copy. The filter is copied as well, so later changes to the caller's filter
     * do not reach the link's query, and a filter equal to one already applied is not added a
     * second time.
     */
    private static Query add(Query copy, Filter filter) {
        if (!copy.hasFilter(filter)) {
            copy.addFilter(filter.copy());
        }
        return copy;
    }
}
