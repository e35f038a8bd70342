/*
 * Adds a facet of fixed date ranges to each response and counts results into it. The ranges are
 * the last 7 and 30 days and the last 3 and 6 months, all ending now, then this calendar year,
 * each of the three years before it, and an open-ended range covering the fourth prior year and
 * everything earlier. Counts come only from the results in response.getResults(). The facet is
 * added to the response before it is counted, so setFilterCounts updates the facet object that the
 * response already holds.
 */
package renretia.search.processors.response;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.model.Facet;
import renretia.model.FacetFilter;
import renretia.model.Field;
import renretia.model.Response;
import renretia.model.Result;
import renretia.model.Value;
import renretia.model.values.Range;
import renretia.processor.ResponseProcessor;
import renretia.util.parser.DateExpressionParser;
import renretia.util.parser.JodaDateExpressionParser;
import renretia.util.parser.RelativeDate;

/**
 * This will generate the implicit date ranges that should be displayed and set the facet counts.
 *
 */
public class DateRangeFacetProcessor extends ResponseProcessor {

    private static final Logger logger = LoggerFactory.getLogger(DateRangeFacetProcessor.class);

    public static final String PARAMETER_FIELD = "field";
    public static final String PARAMETER_DISPLAY_NAME = "displayName";
    public static final String FACET_TYPE = "type";
    public static final String DEFAULT_DISPLAY_NAME = "date";
    public static final String FACET_TYPE_DATE = "date";

    /** {@inheritDoc} */
    @Override
    public void process(Response response) {
        // now is the shared upper end of the four relative ranges.
        RelativeDate now = new RelativeDate(new Date(), "");

        Facet facet = constructFacet();
        addFilters(facet, now, response);
        response.addFacet(facet);

        logger.debug("Adding date-range facet {} [{}] to response", facet.getField(), facet.getDisplayName());

        // Set filter counts
        setFilterCounts(response, facet);
    }

    protected void addFilters(Facet facet, RelativeDate now, Response response) {
        Calendar calendar = new GregorianCalendar();

        // Each expression passed to the parser below is paired with the display text set next to
        // it.
        DateExpressionParser parser = new JodaDateExpressionParser();

        facet.setField(getParameterStringValue(PARAMETER_FIELD));
        // For a field named modified the id becomes "modified-date-ranges".
        facet.setId(getParameterStringValue(PARAMETER_FIELD) + "-date-ranges");

        // Tags the facet with type=date.
        facet.setParameterValue(FACET_TYPE, FACET_TYPE_DATE);

        // Last 7 days
        FacetFilter last7 = new FacetFilter();
        last7.setField(getParameterStringValue(PARAMETER_FIELD));
        last7.setValue(new Value<Range>(new renretia.model.values.Range(parser.parse("-7d"), now)));
        last7.getValue().setDisplay("Last 7 days");
        facet.addFilter(last7);

        // Last 30 days
        FacetFilter last30 = new FacetFilter();
        last30.setField(getParameterStringValue(PARAMETER_FIELD));
        last30.setValue(new Value<Range>(new renretia.model.values.Range(parser.parse("-30d"), now)));
        last30.getValue().setDisplay("Last 30 days");
        facet.addFilter(last30);

        // Last 3 months
        FacetFilter last3Months = new FacetFilter();
        last3Months.setField(getParameterStringValue(PARAMETER_FIELD));
        last3Months.setValue(new Value<Range>(new renretia.model.values.Range(parser.parse("-3M"), now)));
        last3Months.getValue().setDisplay("Last 3 months");
        facet.addFilter(last3Months);

        // Last 6 months
        FacetFilter last6Months = new FacetFilter();
        last6Months.setField(getParameterStringValue(PARAMETER_FIELD));
        last6Months.setValue(new Value<Range>(new renretia.model.values.Range(parser.parse("-6M"), now)));
        last6Months.getValue().setDisplay("Last 6 months");
        facet.addFilter(last6Months);

        // The year comes from a calendar in the default time zone and is then counted down, one
        // year per filter.
        int yearToDisplay = calendar.get(Calendar.YEAR);

        // This year
        FacetFilter thisYear = new FacetFilter();
        thisYear.setField(getParameterStringValue(PARAMETER_FIELD));
        thisYear.setValue(new Value<Range>(renretia.util.DateRangeUtils.getThisYear()));
        thisYear.getValue().setDisplay(Integer.toString(yearToDisplay));
        facet.addFilter(thisYear);

        // In year Y the year filters read Y, Y-1, Y-2, Y-3, and then "Y-4 and older".
        yearToDisplay--;

        // Year before 1
        FacetFilter yearBefore1 = new FacetFilter();
        yearBefore1.setField(getParameterStringValue(PARAMETER_FIELD));
        yearBefore1.setValue(new Value<Range>(renretia.util.DateRangeUtils.getYear(yearToDisplay)));
        yearBefore1.getValue().setDisplay(Integer.toString(yearToDisplay));
        facet.addFilter(yearBefore1);

        yearToDisplay--;

        // Year before 2
        FacetFilter yearBefore2 = new FacetFilter();
        yearBefore2.setField(getParameterStringValue(PARAMETER_FIELD));
        yearBefore2.setValue(new Value<Range>(renretia.util.DateRangeUtils.getYear(yearToDisplay)));
        yearBefore2.getValue().setDisplay(Integer.toString(yearToDisplay));
        facet.addFilter(yearBefore2);

        yearToDisplay--;

        // Year before 3
        FacetFilter yearBefore3 = new FacetFilter();
        yearBefore3.setField(getParameterStringValue(PARAMETER_FIELD));
        yearBefore3.setValue(new Value<Range>(renretia.util.DateRangeUtils.getYear(yearToDisplay)));
        yearBefore3.getValue().setDisplay(Integer.toString(yearToDisplay));
        facet.addFilter(yearBefore3);

        yearToDisplay--;

        // Older
        FacetFilter older = new FacetFilter();
        older.setField(getParameterStringValue(PARAMETER_FIELD));
        renretia.model.values.Range<Date> olderValue = renretia.util.DateRangeUtils.getYear(yearToDisplay);
        // Clearing the start leaves only the upper end that getYear gave, so this filter also
        // takes every earlier date.
        olderValue.setFrom(null);
        older.setValue(new Value<Range>(olderValue));
        older.getValue().setDisplay(yearToDisplay + " and older");
        facet.addFilter(older);
    }

    protected Facet constructFacet() {
       final Facet facet = new Facet();

        if (hasParameter(PARAMETER_DISPLAY_NAME)) {
            facet.setDisplayName(getParameterStringValue(PARAMETER_DISPLAY_NAME));
        } else {
            // Used when no displayName parameter is set.
            facet.setDisplayName(DEFAULT_DISPLAY_NAME);
        }

        return facet;
    }

    /**
     * Each result is tested against every filter, and the ranges overlap: a date from yesterday
     * counts in the last 7 days, last 30 days, last 3 and 6 months, and this year.
     */
    protected void setFilterCounts(Response response, Facet facet) {
        // loop through response results
        for (Result r : response.getResults()) {
            // loop through filters
            for (FacetFilter<renretia.model.values.Range<Date>> f : facet.getFilters()) {
                // pick out this date field
                Field field = r.getFields().get(getParameterStringValue(PARAMETER_FIELD));
                // Results that lack the field, or whose first value is not a Date, are not counted
                // anywhere.
                if (field != null && field.getValue().getActual() instanceof Date) {
                    logger.trace("Field {} contains a date {}", field.getName(), field.getValue().getDisplay());
                    renretia.model.values.Range<Date> range = f.getValue().getActual();
                    Date fieldDate = (Date) field.getValue().getActual();
                    // Both bounds are exclusive, so a date exactly equal to a range's start or end
                    // is not counted in that range.
                    if ((range.getFrom() == null || (range.getFrom() != null && fieldDate.after(range.getFrom()))) && (range.getTo() == null || (range.getTo() != null && fieldDate.before(range.getTo())))) {
                        logger.trace("Increasing facet count for {}", f.getValue().getDisplay());
                        f.setCount(f.getCount() + 1);
                        // Min and max are updated only from the filter just incremented, so a
                        // filter that never matches does not feed into them.
                        facet.setMinCount(Math.min(f.getCount(), facet.getMinCount()));
                        facet.setMaxCount(Math.max(f.getCount(), facet.getMaxCount()));
                        // The sum goes up once per match, so one result in three overlapping
                        // ranges adds three.
                        facet.setSumOfCounts(facet.getSumOfCounts() + 1);
                    }
                }
            }
        }
    }

}
