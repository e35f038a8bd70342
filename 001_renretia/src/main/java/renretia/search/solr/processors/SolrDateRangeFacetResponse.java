/*
 * Pulls the date bucket counts made by SolrDateRangeFacetQueries out of the first FACET_QUERIES
 * message group and turns them into one date facet on the response. Matching suggestions are
 * removed from the group as they are read. Each is parsed back into a filter from its key and
 * added to the facet in bucket-index order.
 */
package renretia.search.solr.processors;

import java.util.ListIterator;
import java.util.TreeMap;

import renretia.model.Facet;
import renretia.model.FacetFilter;
import renretia.model.Filter;
import renretia.model.Response;
import renretia.model.messages.Group;
import renretia.model.messages.QuerySuggestion;
import renretia.processor.ResponseProcessor;
import renretia.search.FilterParser;
import renretia.util.FilterParserImpl;

public class SolrDateRangeFacetResponse extends ResponseProcessor {

    public static final String FACET_TYPE = "type";
    public static final String DEFAULT_DISPLAY_NAME = "date";
    public static final String FACET_TYPE_DATE = "date";

    @Override
    public void process(Response response) {

        if (response.hasMessages() && response.getMessages("FACET_QUERIES") != null) {

            // Assumes the message list holds at least one group; only the first is read.
            Group<QuerySuggestion> facetQueries = (Group) response.getMessages("FACET_QUERIES").get(0);
            FilterParser parser = new FilterParserImpl();

            TreeMap<String, FacetFilter> filters = new TreeMap<String, FacetFilter>();

            ListIterator<QuerySuggestion> fq = facetQueries.getValues().listIterator();

            while (fq.hasNext()) {
                QuerySuggestion qs = fq.next();
                if (qs.getQuery().getValue().getActualAsString().startsWith("DateRange|")) {

                    String[] components = qs.getQuery().getValue().getActualAsString().split("\\|");

                    Filter filter = parser.parse(components[2]);
                    FacetFilter f = new FacetFilter();
                    f.setField(filter.getField());
                    f.setValue(filter.getValue());
                    f.setExclude(filter.isExclude());
                    f.setHidden(filter.isHidden());
                    f.setCount(qs.getCount());
                    // Keyed by the bucket index string, so the TreeMap yields buckets in index
                    // order; a repeated index keeps only the last filter.
                    filters.put(components[1], f);

                    // Removing through the iterator changes the group's own list and leaves only
                    // non-date facet queries in it.
                    fq.remove();
                }
            }

            // The facet is added even when no suggestion matched, in which case it has no filters.
            Facet dates = new Facet();
            dates.setField(getParameterStringValue("field"));
            dates.setId("SolrDateRangeFacet-" + dates.getField());
            dates.setDisplayName(DEFAULT_DISPLAY_NAME);
            dates.setParameterValue(FACET_TYPE, FACET_TYPE_DATE);

            for (FacetFilter f : filters.values()) {
                dates.addFilter(f);
            }

            response.addFacet(dates);
        }
    }
}
