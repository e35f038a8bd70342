/*
 * Adds six Solr facet.query parameters to a query, one per date bucket on the configured field:
 * last 7 days, last 30 days, this year, the two previous calendar years, and an open-ended bucket
 * for everything up to three years back. Each parameter carries a local-params key of the form
 * DateRange|index|filter, and SolrDateRangeFacetResponse splits that key on the pipe. It rebuilds
 * the filter from the third part and orders the buckets by the second.
 */
package renretia.search.solr.processors;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import renretia.model.FacetFilter;
import renretia.model.Query;
import renretia.model.Value;
import renretia.model.values.Range;
import renretia.processor.QueryProcessor;
import renretia.search.solr.util.query.SolrQueryExpressionBuilder;
import renretia.util.DateRangeUtils;

public class SolrDateRangeFacetQueries extends QueryProcessor {

    public static final String PARAMETER_FIELD = "field";

    /**
     * Earlier facet.query values are dropped first, so a reprocessed query holds just these six
     * buckets rather than duplicates.
     */
    @Override
    public void process(Query query) {

        // Remove other facet queries (if any)
        query.getCustomParameters().removeParameter("facet.query");

        // Used only to read the current year; the buckets below count back from it, so in year Y
        // they cover Y-1, Y-2, and Y-3 and earlier.
        Calendar calendar = new GregorianCalendar();

        // Construct the required DateRange filters
        FacetFilter last7 = new FacetFilter();
        last7.setField(this.getParameterStringValue(PARAMETER_FIELD));
        last7.setValue(new Value(DateRangeUtils.getDayOffset(new Date(), -7)));
        last7.getValue().setDisplay("Last 7 days");
        // The index stays a single digit so that the string keys sort in bucket order on the
        // response side. The filter text must not contain a pipe, since only the third
        // pipe-separated part is parsed back.
        query.addCustomParameter("facet.query", "{!key='DateRange|0|" + last7.toString() + "'}" + SolrQueryExpressionBuilder.filterToString(last7));

        FacetFilter last30 = new FacetFilter();
        last30.setField(this.getParameterStringValue(PARAMETER_FIELD));
        last30.setValue(new Value(DateRangeUtils.getDayOffset(new Date(), -30)));
        last30.getValue().setDisplay("Last 30 days");
        query.addCustomParameter("facet.query", "{!key='DateRange|1|" + last30.toString() + "'}" + SolrQueryExpressionBuilder.filterToString(last30));

        FacetFilter thisYear = new FacetFilter();
        thisYear.setField(this.getParameterStringValue(PARAMETER_FIELD));
        thisYear.setValue(new Value(DateRangeUtils.getThisYear()));
        thisYear.getValue().setDisplay("This year");
        query.addCustomParameter("facet.query", "{!key='DateRange|2|" + thisYear.toString() + "'}" + SolrQueryExpressionBuilder.filterToString(thisYear));

        int yearToDisplay = calendar.get(Calendar.YEAR) - 1;
        FacetFilter yearBefore1 = new FacetFilter();
        yearBefore1.setField(this.getParameterStringValue(PARAMETER_FIELD));
        yearBefore1.setValue(new Value(DateRangeUtils.getYear(yearToDisplay)));
        yearBefore1.getValue().setDisplay(Integer.toString(yearToDisplay));
        query.addCustomParameter("facet.query", "{!key='DateRange|3|" + yearBefore1.toString() + "'}" + SolrQueryExpressionBuilder.filterToString(yearBefore1));

        yearToDisplay--;
        FacetFilter yearBefore2 = new FacetFilter();
        yearBefore2.setField(this.getParameterStringValue(PARAMETER_FIELD));
        yearBefore2.setValue(new Value(DateRangeUtils.getYear(yearToDisplay)));
        yearBefore2.getValue().setDisplay(Integer.toString(yearToDisplay));
        query.addCustomParameter("facet.query", "{!key='DateRange|4|" + yearBefore2.toString() + "'}" + SolrQueryExpressionBuilder.filterToString(yearBefore2));

        yearToDisplay--;
        FacetFilter older = new FacetFilter();
        older.setField(this.getParameterStringValue(PARAMETER_FIELD));
        Range<Date> olderValue = DateRangeUtils.getYear(yearToDisplay);
        // Clearing the lower bound leaves only the upper bound of that year, so this bucket also
        // counts every older date.
        olderValue.setFrom(null);
        older.getValue().setActual(olderValue);
        older.getValue().setDisplay(yearToDisplay + " and older");
        query.addCustomParameter("facet.query", "{!key='DateRange|5|" + older.toString() + "'}" + SolrQueryExpressionBuilder.filterToString(older));

        query.getTransientParameters().add("c.facet.query");
    }

}
