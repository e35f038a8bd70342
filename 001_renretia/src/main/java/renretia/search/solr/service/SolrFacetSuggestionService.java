/*
 * Adapts facet value suggestions to Solr: facet terms are limited by a lower-cased prefix, and
 * each suggestion becomes a query for the facet value under the original filters.
 */
package renretia.search.solr.service;

import renretia.model.FacetFilter;
import renretia.model.Query;
import renretia.service.SearchWithinFacetQuerySuggestionService;

public class SolrFacetSuggestionService extends SearchWithinFacetQuerySuggestionService {

    @Override
    protected void addFacetTermToQuery(Query query, String[] facetNames, String queryTerm) {
        query.addCustomParameter("facet.prefix", queryTerm.toLowerCase());

        for (String facetname : facetNames) {
            // A per-field minimum count of 1 keeps facet values with no hits out of the
            // suggestions.
            query.addCustomParameter("f." + facetname + ".facet.mincount", "1");
        }
    }

    @Override
    protected Query createSuggestionQueryFromFacetFilter(Query query, FacetFilter filter) {

        Query q = new Query();

        q.setValue(filter.getValue());
        q.setFilters(query.getFilters());

        return q;
    }
}
