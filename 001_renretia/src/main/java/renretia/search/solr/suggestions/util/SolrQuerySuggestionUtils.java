/*
 * Static helpers shared by the Solr suggestion services.
 */
package renretia.search.solr.suggestions.util;

import renretia.model.Query;

/**
 * Helpers for the Solr suggestion services.
 */
public class SolrQuerySuggestionUtils {

    /**
     * Adds the Solr parameters of a suggestion service's "custom" setting to the query. The setting
     * is a comma list of name=value pairs, e.g. "suggest.dictionary=title,suggest.count=5"; each
     * value is added to the query's custom parameters (a name given twice gets both values). Pairs
     * without a name or without '=' are skipped.
     */
    public static void addCustomParameter(Query query, String custom) {
        // A value cannot contain a comma, because every comma starts a new pair.
        for (String pair : custom.split(",")) {
            int separator = pair.indexOf('=');
            // A positive index means an '=' is present with at least one character before it, so
            // "=5" and "count" are skipped.
            if (separator > 0) {
                String name = pair.substring(0, separator).trim();
                if (!name.isEmpty()) {
                    // Only the first '=' splits the pair, so "a=b=c" adds "b=c" under "a", and
                    // "a=" adds an empty value.
                    query.addCustomParameter(name, pair.substring(separator + 1).trim());
                }
            }
        }
    }
}
