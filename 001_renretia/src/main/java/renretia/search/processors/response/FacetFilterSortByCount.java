/*
 * Puts the filters with the highest count first in each chosen facet, and also sorts any related
 * filters nested under those filters. On each process call the facet ids are worked out from the
 * setting or the response. Each facet with more than one filter is then sorted on a copy and
 * written back.
 */
package renretia.search.processors.response;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import renretia.model.Facet;
import renretia.model.FacetFilter;
import renretia.model.Parameter;
import renretia.model.Response;
import renretia.processor.ResponseProcessor;

/**
 * Sorts facet filters by count, i.e. the number of <em>associated</em> documents returned by the store.
 */
public class FacetFilterSortByCount extends ResponseProcessor {

    public final static String PARAMETER_FACET_NAMES = "facetNames";
    public final static String SEPARATOR = ",";

    private List<String> facetsToProcess;

    public FacetFilterSortByCount() {
        setParameter(new Parameter<Object>(PARAMETER_FACET_NAMES, ""));
    }

    @Override
    public void init() {
        super.init();
        // facetsToProcess is replaced on every process call, so this empty list only matters
        // before the first one.
        facetsToProcess = new ArrayList<String>();
    }

    @Override
    public void process(Response response) {
        // An empty, missing or "*" facetNames setting means every facet in the response. Otherwise
        // it is a comma-separated list of facet ids, trimmed, so "a, b" looks up "b".
        if (getParameterStringValue(PARAMETER_FACET_NAMES) == null || getParameterStringValue(PARAMETER_FACET_NAMES).length() <= 0 || getParameterStringValue(PARAMETER_FACET_NAMES).equals("*")) {
            facetsToProcess = new ArrayList<String>(response.getFacets().keySet());
        } else {
            facetsToProcess = Arrays.asList(getParameterStringValue(PARAMETER_FACET_NAMES).trim().split("\\s*" + SEPARATOR + "\\s*"));
        }

        for (String facetId : facetsToProcess) {
            Facet facet = response.getFacets().get(facetId);
            // A facet with zero or one filter has nothing to reorder, and ids that the response
            // lacks give null and are skipped.
            if (facet != null && facet.getFilters() != null && facet.getFilters().size() > 1) {
                // The copy is needed because the facet's own list is cleared next; re-adding each
                // sorted filter through addFilter rebuilds the facet in the new order.
                List<FacetFilter> filters = new ArrayList<FacetFilter>(facet.getFilters());
                sort(filters);
                facet.getFilters().clear();
                for (FacetFilter f : filters) {
                    facet.addFilter(f);
                }
            }
        }
    }

    private void sort(List<FacetFilter> filters) {
        Collections.sort(filters, new Comparator<FacetFilter>() {

            @Override
            public int compare(FacetFilter f1, FacetFilter f2) {
                // Sorts by count in descending order, so counts 3, 7, 1 become 7, 3, 1. Equal
                // counts return 0, and Collections.sort is stable, so ties keep the order they
                // arrived in.
                return (f1.getCount() > f2.getCount() ? -1 : (f1.getCount() == f2.getCount() ? 0 : 1));
            }


        });
        // Recurses into each filter's related filters and sorts them in place, to any depth.
        for (FacetFilter filter : filters) {
            if (filter.hasRelatedFilters()) {
                sort(filter.getRelatedFilters());
            }
        }
    }

}
