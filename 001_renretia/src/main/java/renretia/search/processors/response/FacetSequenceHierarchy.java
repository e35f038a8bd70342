/*
 * Builds a drill-down chain across facets that are processed one after another. lastParent is kept
 * between processFacet calls. When a facet has a filter applied in the query, the matching filter
 * is linked under the previous parent and becomes the new parent. The first facet without an
 * applied filter then gives its whole filter list as the children of that last parent.
 */
package renretia.search.processors.response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.model.Facet;
import renretia.model.FacetFilter;
import renretia.search.processors.AbstractNamedFacetProcessor;
import renretia.ui.jsp.util.Functions;

/**
 * Adds the filters from the next facet as related filters if a filter from the preceding facet is applied.
 * This creates a parent-child sequence between facets down which a user can drill.
 */
public class FacetSequenceHierarchy extends AbstractNamedFacetProcessor {

    private static final Logger logger = LoggerFactory.getLogger(FacetSequenceHierarchy.class);

    /**
     * Because this field carries over between calls, the order in which facets are processed
     * decides the hierarchy. For example, with A selected as x, B selected as y and C not
     * selected, B.y is linked under A.x and C's filters become related filters of B.y.
     */
    private FacetFilter lastParent;

    @Override
    public void processFacet(Facet facet) {
        if (getResponse().getQuery().hasFiltersForField(facet.getField())) {
            // Only the first query filter for this field is used as the selected value.
            String selectedValue = Functions.getFiltersFromQueryByField(getResponse().getQuery(), facet.getField())[0].getValue().getActualAsString();
            logger.debug("Facet: [{}] has filter applied: {}", facet.getId(), selectedValue);
            for (FacetFilter filter : facet.getFilters()) {
                if (filter.getValue().getActualAsString().equals(selectedValue)) {
                    if (lastParent != null) {
                        lastParent.addRelatedFilter(filter);
                    }
                    lastParent = filter;
                    // Stops at the first matching filter, so duplicate values cannot link twice.
                    break;
                }
            }
        } else if (lastParent != null && !lastParent.hasRelatedFilters()) {
            logger.debug("Adding filters from facet [{}] as related for: {}:", facet.getId(), lastParent.getField(), lastParent.getValue().getActualAsString());
            lastParent.setRelatedFilters(facet.getFilters());
        }

        // Every facet seen here is marked "shallow", whether or not it joined the chain.
        facet.setParameterValue("shallow", true);

    }

    @Override
    public void init() {
        super.init();
    }

    @Override
    public void done() {
        super.done();
    }

}
