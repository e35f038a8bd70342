/*
 * Fills the gaps in an integer-valued facet so that every stepped value from min to max has a
 * filter, then sorts the filters numerically. init reads the facet name, the step (default 1) and
 * optional bounds. change scans the existing filter values to widen those bounds, then builds the
 * stepped sequence, adding zero-count filters for missing values. It keeps existing filters that
 * fall off the steps, sorts the list and writes it back to the facet. Any non-integer filter value
 * aborts the whole change and returns the response untouched.
 */
package renretia.search.processors.response;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.model.Facet;
import renretia.model.FacetFilter;
import renretia.model.Response;
import renretia.model.Value;
import renretia.processor.ResponseProcessor;

public class IntegerFacetIntervalProcessor extends ResponseProcessor {

    private static final Logger logger = LoggerFactory.getLogger(IntegerFacetIntervalProcessor.class);

    public static final String FACET_NAME = "facetName";
    public static final String STEP = "step";
    public static final String MAX = "max";
    public static final String MIN = "min";

    private String facetName;
    private int step;
    private int defaultMax;
    private int defaultMin;

    @Override
    public void init()
    {
        facetName = getParameterStringValue(FACET_NAME);
        step = hasParameter(STEP) ? getParameterIntegerValue(STEP) : 1;
        // These defaults are inverted extremes, so without MAX or MIN the first filter value sets
        // both bounds. Configured bounds can only be widened: a max of 10 with data up to 15 ends
        // at 15.
        defaultMax = hasParameter(MAX) ? getParameterIntegerValue(MAX) : Integer.MIN_VALUE;
        defaultMin = hasParameter(MIN) ? getParameterIntegerValue(MIN) : Integer.MAX_VALUE;
    }

    @Override
    public Response change(Response response) {

        if (facetName != null) {

            Facet facet = response.getFacet(this.facetName);

            if (facet != null) {

                List<FacetFilter> facetFilters = new ArrayList<>();

                int min = defaultMin;
                int max = defaultMax;

                // Find max and min
                for (FacetFilter filter : facet.getFilters()) {
                    try {
                        int filterValue = Integer.parseInt(filter.getValue().getActualAsString());
                        if (filterValue < min) {
                            min = filterValue;
                        }
                        if (filterValue > max) {
                            max = filterValue;
                        }
                    } catch (Exception e) {
                        logger.error("Facet {} contains a filter {} which is not an integer", facet.getId(), filter.getValue().getActualAsString());
                        // Returning here skips every change, even for filters already scanned.
                        return response;
                    }
                }

                logger.trace("Filling in integer values in interval from {} to {} in steps of {}", min, max, step);

                // Construct interval
                for (int i = min; i <= max; i += step) {
                    String next = String.valueOf(i);
                    logger.trace("Next integer: {}", next);
                    // Existing filters are reused as they are, so their counts survive.
                    if (!facet.hasFilter(next)) {
                        FacetFilter<String> filter = new FacetFilter<>();
                        filter.setField(facet.getField());
                        filter.setCount(0L);
                        filter.setValue(new Value(next));
                        facetFilters.add(filter);
                        logger.trace("Adding facet filter {}", filter.getValue().getActual());
                    } else {
                        facetFilters.add(facet.getFilter(next));
                    }
                }

                // Keep the existing filters that fall between the steps
                for (FacetFilter filter : facet.getFilters()) {
                    // With step 3 from 1, an existing filter for 5 is not on a step and is kept by
                    // this loop. Membership relies on FacetFilter equality.
                    if (!facetFilters.contains(filter)) {
                        facetFilters.add(filter);
                    }
                }

                // Sort collection
                Collections.sort(facetFilters, (o1, o2) -> {
                    // Every value here parses as an integer: the existing ones passed the scan,
                    // and the generated ones came from ints.
                    return Integer.valueOf(o1.getValue().getActualAsString()).compareTo(Integer.valueOf(o2.getValue().getActualAsString()));
                });

                // Add all facet filters
                facet.setFilters(facetFilters);

            }

        } else {

            // Reached only when the facet name parameter is null; a named facet that is absent is
            // skipped without logging.
            logger.warn("Missing arguments to processor");

        }

        return response;
    }
}
