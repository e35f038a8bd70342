/*
 * Merges one or more facet filters, named by "|"-separated "from" values, into a single filter
 * named by "to", summing their counts. An existing target filter is reused; otherwise a new filter
 * is created holding only the target value. All parameters are read again on every change call,
 * and a facet that is absent leaves the response unchanged.
 */
package renretia.search.processors.response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.model.Facet;
import renretia.model.FacetFilter;
import renretia.model.Response;
import renretia.model.Value;
import renretia.processor.ResponseProcessor;

public class RenameFacetFilterProcessor extends ResponseProcessor {

    private static final Logger logger = LoggerFactory.getLogger(RenameFacetFilterProcessor.class);

    public static final String FACET_NAME = "facetName";
    public static final String FROM = "from";
    public static final String TO = "to";

    @Override
    public Response change(Response response) {

        String facetName = getParameterStringValue(FACET_NAME);

        if (response.getFacets().containsKey(facetName)) {

            Facet facet = response.getFacets().get(facetName);

            String fromValues = getParameterStringValue(FROM);
            String toValue = getParameterStringValue(TO);

            FacetFilter to = facet.getFilter(toValue);

            if (to == null) {
                to = new FacetFilter<>();
                to.setValue(new Value<>(toValue));
            }

            if (fromValues != null) {

                // The pipe is escaped because split takes a regex. For example, "a|b" with counts
                // 3 and 4 merged into an existing "c" of count 2 gives 9.
                for (String fromValue : fromValues.split("\\|")) {

                    FacetFilter from = facet.getFilter(fromValue);

                    // A from value with no matching filter is skipped and contributes nothing to
                    // the count.
                    if (from != null) {

                        facet.removeFilter(from);

                        // Add count of existing filter
                        to.setCount(to.getCount() + from.getCount());

                        logger.trace("Copying {} => {} in facet {} (count: {})", fromValue, toValue, facetName, to.getCount());
                    }

                }

            }

            // The target is added even when no source filter was found. An existing target is
            // already listed.
            if (!facet.getFilters().contains(to)) {
                facet.addFilter(to);
            }

        }

        return response;
    }
}
