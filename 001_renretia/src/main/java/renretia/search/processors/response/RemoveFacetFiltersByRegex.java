/*
 * Removes facet filters whose display value matches a regex across its whole length. The work is
 * split into two phases. processFilter, called by the base class for each filter, only records the
 * facet id together with the filter. done then performs the removals, so no facet's filter list is
 * changed while it is being walked. init creates the record list before super.init runs.
 */
package renretia.search.processors.response;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.model.Facet;
import renretia.model.FacetFilter;
import renretia.model.Parameter;
import renretia.search.processors.AbstractNamedFacetFiltersProcessor;

public class RemoveFacetFiltersByRegex extends AbstractNamedFacetFiltersProcessor {

    private final static Logger logger = LoggerFactory.getLogger(RemoveFacetFiltersByRegex.class);

    public final static String PARAMETER_PATTERN = "pattern";

    private List<RemoveSet> filtersToRemove;

    public RemoveFacetFiltersByRegex() {
        setParameter(new Parameter(PARAMETER_PATTERN, ""));
    }

    @Override
    public void init() {
        filtersToRemove = new ArrayList<>();
        super.init();
    }

    @Override
    public void processFilter(FacetFilter filter) {
        // String.matches needs the entire display string to match and compiles the pattern on each
        // call. Pattern "\\d+" removes "42" but not "42 items", and the empty default matches only
        // an empty display.
        if (filter.getValue().getDisplay().matches(getParameterStringValue(PARAMETER_PATTERN))) {
            filtersToRemove.add(new RemoveSet(getFacet().getId(), filter));
        }
    }

    @Override
    public void done() {
        for (RemoveSet r : filtersToRemove) {
            if (logger.isDebugEnabled()) {
                logger.debug("Removing filter [" + r.getFilter() + "] (" + r.getFilter().getCount() + ")");
            }
            // The facet is found again by id in the response's facet map at removal time.
            Facet f = getResponse().getFacets().get(r.getId());
            f.removeFilter(r.getFilter());
        }
        super.done();
    }

    @Override
    public void shutdown() {
        logger.info("Shutting down...");
    }

    /**
     * Pairs a facet id with one of its filters, so that done can locate the facet after filter
     * processing has finished.
     */
    private class RemoveSet {
        private String id;
        private FacetFilter filter;

        public RemoveSet(String id, FacetFilter filter) {
            this.id = id;
            this.filter = filter;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public FacetFilter getFilter() {
            return filter;
        }

        public void setFilter(FacetFilter filter) {
            this.filter = filter;
        }
    }
}
