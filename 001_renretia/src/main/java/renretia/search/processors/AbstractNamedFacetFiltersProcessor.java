/*
 * Base for response processors that visits every filter of each selected facet, so a subclass only
 * writes the work for one filter.
 */
package renretia.search.processors;

import renretia.model.Facet;
import renretia.model.FacetFilter;

/**
 * Abstract response processor that hands every filter of the facets named in the
 * {@code facetNames} parameter to {@link #processFilter(FacetFilter)}. The facet being processed
 * is {@link #getFacet()}.
 */
public abstract class AbstractNamedFacetFiltersProcessor extends AbstractNamedFacetProcessor {

    /**
     * Calls processFilter once per filter, in the facet's order; a facet without filters leads to
     * no call.
     */
    @Override
    public void processFacet(Facet facet) {
        for (FacetFilter filter : facet.getFilters()) {
            processFilter(filter);
        }
    }

    public abstract void processFilter(FacetFilter filter);
}
