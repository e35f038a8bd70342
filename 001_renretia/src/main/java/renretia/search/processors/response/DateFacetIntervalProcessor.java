/*
 * Fills gaps in a date facet. The named facet's filter values are parsed with inputFormat to find
 * the earliest and latest dates. From the earliest date the code steps by one day, month or year,
 * and for each date strictly before the latest one that the facet lacks it adds a zero-count
 * filter. Finally all filters are sorted by their parsed date. init must run first, and facetName,
 * inputFormat and outputFormat are all required; without them change logs a warning and returns
 * the response untouched.
 */
package renretia.search.processors.response;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.model.Facet;
import renretia.model.FacetFilter;
import renretia.model.Response;
import renretia.model.Value;
import renretia.processor.ResponseProcessor;

/**
 * Processes a time-based facet and fills in any gaps in dates that should be present.
 *
 */
public class DateFacetIntervalProcessor extends ResponseProcessor {

    /**
     * Step sizes for the fill-in walk; init picks one by upper-casing the step parameter, so
     * "month" selects MONTH.
     */
    public enum StepUnit {
        DAY("day"),
        MONTH("month"),
        YEAR("year");

        private String key;

        StepUnit(String key) {
            this.key = key;
        }
    }

    private static final Logger logger = LoggerFactory.getLogger(DateFacetIntervalProcessor.class);

    public static final String FACET_NAME = "facetName";
    public static final String INPUT_FORMAT = "inputFormat";
    public static final String OUTPUT_FORMAT = "outputFormat";
    public static final String STEP_UNIT = "step";

    private String facetName;
    private StepUnit stepUnit;
    private SimpleDateFormat inputFormat;
    private SimpleDateFormat outputFormat;

    @Override
    public void init() {
        facetName = getParameterStringValue(FACET_NAME);
        // When the step parameter is absent the step is one year; an unknown name makes valueOf
        // throw IllegalArgumentException.
        stepUnit = hasParameter(STEP_UNIT) ? StepUnit.valueOf(getParameterStringValue(STEP_UNIT).toUpperCase()) : StepUnit.YEAR;
        inputFormat = hasParameter(INPUT_FORMAT) ? new SimpleDateFormat(getParameterStringValue(INPUT_FORMAT)) : null;
        outputFormat = hasParameter(OUTPUT_FORMAT) ? new SimpleDateFormat(getParameterStringValue(OUTPUT_FORMAT)) : null;
    }

    @Override
    public Response change(Response response) {
        if (facetName != null && inputFormat != null && outputFormat != null) {
            final Facet dateFacet = response.getFacet(facetName);
            if (dateFacet != null) {
                // Bounds start inverted so that the first parsed value replaces both. With no
                // filters, min stays after max and the fill loop never runs.
                Date min = new Date(Long.MAX_VALUE);
                Date max = new Date(Long.MIN_VALUE);

                for (FacetFilter filter : dateFacet.getFilters()) {
                    try {
                        Date filterValue = inputFormat.parse(filter.getValue().getActualAsString());
                        if (filterValue.before(min)) {
                            min = filterValue;
                        }
                        if (filterValue.after(max)) {
                            max = filterValue;
                        }
                    } catch (Exception e) {
                        logger.error("Facet {} contains a filter {} which is not in the correct format of {} - aborting", dateFacet.getId(), filter.getValue().getActualAsString(), inputFormat.toPattern());
                        return response;
                    }
                }

                logger.trace("Filling in dates in interval from {} to {} in steps of {}", min, max, stepUnit);

                DateTime current = new DateTime(min);

                // Example with yearly steps and filters "2010" and "2013" in format yyyy: 2011 and
                // 2012 are added, and the walk stops on reaching 2013.
                while (current.toDate().before(max)) {

                    // Advance to the next step
                    switch (stepUnit) {
                        case DAY:
                            current = current.plusDays(1);
                            break;
                        case MONTH:
                            // current is reassigned each step, so with month steps from a 31st
                            // Joda clamps to a shorter month's last day and the later steps keep
                            // that earlier day.
                            current = current.plusMonths(1);
                            break;
                        case YEAR:
                            current = current.plusYears(1);
                            break;
                        // Only reached by a unit with no case above; jumping to max ends the loop.
                        default:
                            current = new DateTime(max);
                    }

                    // Checked again after stepping because the step can land on or past max, and
                    // max itself is already one of the facet's filters.
                    if (current.toDate().before(max)) {

                        // The key is written with inputFormat so it matches how existing actual
                        // values are written; outputFormat is used only for the display text.
                        final String next = inputFormat.format(current.toDate());
                        logger.trace("Next date: {}", next);

                        if (!dateFacet.hasFilter(next)) {
                            FacetFilter<String> filter = new FacetFilter<>();
                            filter.setField(dateFacet.getField());
                            // Zero because these dates come from stepping, not from search hits.
                            filter.setCount(0l);
                            filter.setValue(new Value<>(next, outputFormat.format(current.toDate())));
                            dateFacet.addFilter(filter);
                            logger.trace("Adding facet filter {} with display of {}", filter.getValue().getActual(), filter.getValue().getDisplay());
                        }
                    }
                }

                // Sorts the list returned by getFilters in place, so the added dates move between
                // the original ones.
                Collections.sort(dateFacet.getFilters(), new Comparator<FacetFilter>() {
                    @Override
                    public int compare(FacetFilter o1, FacetFilter o2) {
                        try {
                            return inputFormat.parse(o1.getValue().getActualAsString()).compareTo(inputFormat.parse(o2.getValue().getActualAsString()));
                        } catch (ParseException pe) {
                            logger.error("Error when parsing dates on filters", pe);
                        }
                        return 0;
                    }
                });
            }
        } else {
            logger.warn("Missing arguments to processor");
        }
        return response;
    }
}
