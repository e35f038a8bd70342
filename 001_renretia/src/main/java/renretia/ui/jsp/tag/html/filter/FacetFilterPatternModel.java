/*
 * Data for rendering one facet filter with a FacetFilterPattern: the facet, the current query, the
 * filter, and optional ready-made include and exclude queries. Everything except the exclude query
 * is fixed at construction. clone builds a model for another filter of the same facet, so related
 * filters share the facet while getting their own query and filter.
 */
package renretia.ui.jsp.tag.html.filter;

import renretia.model.Facet;
import renretia.model.FacetFilter;
import renretia.model.Query;

/**
 * What a {@link FacetFilterPattern} renders: a filter of a facet, the current query, and the
 * queries its include and exclude links go to (null to build them from the current query).
 */
public class FacetFilterPatternModel {

    private final Facet facet;
    private final Query query;
    private final FacetFilter facetFilter;
    private final Query includeQuery;
    /**
     * Unlike the rest this is not final, so the exclude query can be filled in or replaced after
     * construction through setExcludeQuery.
     */
    private Query excludeQuery;

    public FacetFilterPatternModel(Facet facet, Query query, FacetFilter facetFilter, Query includeQuery, Query excludeQuery) {
        this.facet = facet;
        this.query = query;
        this.facetFilter = facetFilter;
        this.includeQuery = includeQuery;
        this.excludeQuery = excludeQuery;
    }

    /**
     * @return a model of another filter of the same facet
     */
    public FacetFilterPatternModel clone(Query query, FacetFilter facetFilter, Query includeQuery, Query excludeQuery) {
        return new FacetFilterPatternModel(facet, query, facetFilter, includeQuery, excludeQuery);
    }

    public Facet getFacet() {
        return facet;
    }

    public Query getQuery() {
        return query;
    }

    public FacetFilter getFacetFilter() {
        return facetFilter;
    }

    public Query getIncludeQuery() {
        return includeQuery;
    }

    public Query getExcludeQuery() {
        return excludeQuery;
    }

    public void setExcludeQuery(Query excludeQuery) {
        this.excludeQuery = excludeQuery;
    }
}
