/*
 * Builds the query sent to Solr by cloning the given query and replacing missing or blank text
 * with the match-all query.
 */
package renretia.search.solr.util;

import renretia.model.Query;
import renretia.util.QueryFactoryImpl;

/**
 * Turns a query into the form the Solr query parser is given. Solr's standard parser finds nothing
 * for an empty q, so a query without text (and without a default query that filled it in) asks
 * for every document, "*:*", and is then narrowed by its filters only.
 */
public class SolrQueryRewriter {

    public static final String MATCH_ALL = "*:*";

    /**
     * @return a copy of the query with its text rewritten; the query passed in is left as it is
     */
    public Query rewrite(Query query) {
        Query rewritten = new QueryFactoryImpl().clone(query);
        // Text that is only whitespace counts as empty, so "  " also becomes "*:*".
        if (rewritten.getValue() == null || rewritten.getValue().getActualAsString().trim().isEmpty()) {
            rewritten.setValue(MATCH_ALL);
        }
        return rewritten;
    }
}
