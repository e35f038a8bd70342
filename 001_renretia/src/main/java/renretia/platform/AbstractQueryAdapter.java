/*
 * Runs a query mapping as a template method: map first fills platform defaults into the query,
 * then calls the abstract steps in a fixed order on the single engine query that init creates.
 * Subclasses reach the current platform through getPlatform while the steps run.
 */
package renretia.platform;

import renretia.model.Fields;
import renretia.model.Query;
import renretia.util.QueryFactoryImpl;

/**
 * Maps a query in fixed steps: init, query text, fields, facets, filters, sorts, security and
 * finally anything engine specific. The platform's defaultQuery, defaultFacets and fields
 * parameters stand in for what the query leaves empty.
 * <p/>
 * The platform is kept for the duration of the mapping, so an instance serves one platform at a
 * time.
 */
public abstract class AbstractQueryAdapter<T> implements QueryAdapter<T> {

    private Platform platform;

    @Override
    public T map(Platform platform, Query query) {

        // Set before any step, so getPlatform works in init and every later step; it is not
        // cleared when map returns.
        this.platform = platform;

        // An empty query takes the platform's default query. The query is marked, so the text is
        // neither shown nor written into URLs.
        if (!query.hasValue() && platform.hasParameter(Platform.DEFAULT_QUERY)) {
            // This changes the caller's query object itself, unlike the facet defaults below,
            // which are applied to a copy.
            query.setValue(platform.getParameterStringValue(Platform.DEFAULT_QUERY));
            query.setDefaultQuery(true);
        }

        // Runs after the default text is in place, so init sees the final query value.
        T mappedQuery = init(query);

        // The flag lets setQuery handle default text differently from text the user typed.
        setQuery(query, mappedQuery, query.isDefaultQuery());

        // Fields the query does not name come from the platform
        String fields = query.getFields();
        // Null and "" both count as no fields; with no FIELDS parameter either, Fields is built
        // from the query's own empty value.
        if ((fields == null || fields.isEmpty()) && platform.hasParameter(Platform.FIELDS)) {
            fields = platform.getParameterStringValue(Platform.FIELDS);
        }
        setFields(new Fields(fields), mappedQuery);

        // "" asks for the platform's default facets. They are applied to a copy, so the caller's
        // query keeps asking for the defaults.
        boolean isDefaultFacets = (query.getFacets() == null || query.getFacets().isEmpty()) && platform.hasParameter(Platform.DEFAULT_FACETS);
        Query facetQuery = query;
        if (isDefaultFacets) {
            facetQuery = new QueryFactoryImpl().clone(query);
            facetQuery.setFacets(platform.getParameterStringValue(Platform.DEFAULT_FACETS));
        }
        // The flag tells setFacets that the facets came from the platform, not from the query.
        setFacets(facetQuery, mappedQuery, isDefaultFacets);

        // The later steps get the original query, not the facet copy.
        setFilters(query, mappedQuery);
        setSorts(query, mappedQuery);
        setSecurity(query, mappedQuery);
        custom(query, mappedQuery);

        return mappedQuery;
    }

    /**
     * @return the platform of the mapping in progress
     */
    protected Platform getPlatform() {
        return platform;
    }

    /**
     * Creates the engine query, with paging and whatever the platform sets for every query.
     */
    protected abstract T init(Query query);

    protected abstract void setQuery(Query query, T mappedQuery, boolean isDefaultQuery);

    protected abstract void setFields(Fields fields, T mappedQuery);

    protected abstract void setFacets(Query query, T mappedQuery, boolean isDefaultFacets);

    protected abstract void setFilters(Query query, T mappedQuery);

    protected abstract void setSorts(Query query, T mappedQuery);

    protected abstract void setSecurity(Query query, T mappedQuery);

    protected abstract void custom(Query query, T mappedQuery);

}
