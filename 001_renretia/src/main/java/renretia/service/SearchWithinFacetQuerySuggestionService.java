/*
 * Turns typed text into facet-value suggestions by running one extra search per request. suggest
 * copies the incoming query, clears its text, asks for no result documents and only the configured
 * facets, then lets the subclass narrow those facets to matching values through
 * addFacetTermToQuery. The platform named by the "source" parameter runs that search. Every
 * configured facet that comes back with values becomes one group, and each value becomes a
 * suggestion whose query comes from createSuggestionQueryFromFacetFilter. Both hooks are called
 * once per facet search in that order, and the instance keeps no state between requests beyond its
 * parameters.
 */
package renretia.service;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.RenreTiaApplication;
import renretia.conf.ConfiguredPlatformProvider;
import renretia.model.Facet;
import renretia.model.FacetFilter;
import renretia.model.Parameters;
import renretia.model.Query;
import renretia.model.Response;
import renretia.model.messages.Group;
import renretia.model.messages.QuerySuggestion;
import renretia.platform.Platform;
import renretia.search.QueryFactory;
import renretia.search.service.QuerySuggestionService;
import renretia.util.QueryFactoryImpl;

/**
 * Suggests the values of facets that match the typed text, e.g. the authors starting with "mel".
 * The facets are counted over the platform's default query and the query's filters, so the
 * platform needs a "defaultQuery". Subclasses tell the engine to keep only the matching values.
 * <p/>
 * Parameters: "source", the platform id; "facets", the comma-separated facet names. Each facet
 * with matching values gives one group named after the facet, with one suggestion per value.
 */
public abstract class SearchWithinFacetQuerySuggestionService extends Parameters implements QuerySuggestionService, RenreTiaService {

    private static final Logger logger = LoggerFactory.getLogger(SearchWithinFacetQuerySuggestionService.class);

    /**
     * Used as the type of every group and every suggestion built here.
     */
    public static final String TYPE = "facet";

    /**
     * Restricts the facet values of the query to those that match the term.
     */
    protected abstract void addFacetTermToQuery(Query query, String[] facetNames, String term);

    /**
     * @return the query a suggested facet value stands for
     */
    protected abstract Query createSuggestionQueryFromFacetFilter(Query query, FacetFilter filter);

    @Override
    public List<Group<QuerySuggestion>> suggest(Query query) {

        List<Group<QuerySuggestion>> groups = new ArrayList<>();

        // A query with no value counts as empty text, which ends the request below with no groups.
        String term = query.getValue() != null ? query.getValue().getActualAsString().trim() : "";
        // Splits on commas and drops the spaces around them, e.g. " author , year " gives
        // ["author", "year"]; a trailing comma adds nothing, since split drops trailing empty
        // strings.
        String[] facetNames = getParameterStringValue("facets").trim().split("\\s*,\\s*");

        // Only the first name is checked, so ",author" gives ["", "author"] and returns no groups,
        // while "a,,b" keeps an empty middle name that is later looked up and skipped.
        if (term.isEmpty() || facetNames[0].isEmpty()) {
            logger.trace("No text or no facets to suggest values from");
            return groups;
        }

        QueryFactory queryFactory = new QueryFactoryImpl();
        Query facetQuery = queryFactory.cloneAndReset(query);
        facetQuery.setValue("");
        // No documents are needed, only facet counts, so both the page size and the result limit
        // are zero.
        facetQuery.setResultsPerPage(0L);
        facetQuery.setMaxResults(0L);
        // Rejoining the trimmed names asks the engine for exactly the configured facets, in that
        // order.
        facetQuery.setFacets(String.join(",", facetNames));
        facetQuery.setFacetsEnabled(true);
        // Called last, after the facets are set, because the hook narrows the facets the query
        // already asks for.
        addFacetTermToQuery(facetQuery, facetNames, term);

        Response response = getPlatform().search(facetQuery);

        for (String facetName : facetNames) {
            // A configured facet that is missing from the response, or has no matching values,
            // gives no group.
            Facet facet = response.getFacets().get(facetName);
            if (facet == null || facet.getFilters().isEmpty()) {
                continue;
            }

            Group<QuerySuggestion> suggestions = new Group<>();
            suggestions.setName(facetName);
            // The facet name stands in as the title when the engine gives no display name.
            suggestions.setTitle(facet.getDisplayName() != null ? facet.getDisplayName() : facetName);
            suggestions.setType(TYPE);

            for (FacetFilter filter : facet.getFilters()) {
                QuerySuggestion<String> suggestion = new QuerySuggestion<>();
                suggestion.setType(TYPE);
                suggestion.setLabel(filter.getValue().getDisplay());
                suggestion.setValue(filter.getValue().getActualAsString());
                suggestion.setCount(filter.getCount());
                // Built from the user's original query rather than the facet query, so the
                // suggestion keeps the query's own filters and text.
                suggestion.setQuery(createSuggestionQueryFromFacetFilter(query, filter));
                suggestions.addValue(suggestion);
            }
            groups.add(suggestions);
        }
        return groups;
    }

    private Platform getPlatform() {
        // The platform is looked up again through the application's injector on every call, by the
        // "source" id.
        ConfiguredPlatformProvider platformProvider = RenreTiaApplication.getInstance().getInjector().getInstance(ConfiguredPlatformProvider.class);
        return platformProvider.get(getParameterStringValue("source"));
    }
}
