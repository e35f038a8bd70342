/*
 * Adds query suggestions for preferred filters of a facet. The "preferred" setting is read as
 * pairs that map a filter key to a label. Each filter found whose count is below the total hits
 * gets that label. It is then offered as a "filter" suggestion, whose query is a copy of the
 * response's query with that filter added.
 */
package renretia.search.processors.response;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.model.Facet;
import renretia.model.FacetFilter;
import renretia.model.Query;
import renretia.model.messages.QuerySuggestion;
import renretia.search.QueryFactory;
import renretia.search.processors.AbstractNamedFacetProcessor;
import renretia.util.JavaEncoder;
import renretia.util.QueryFactoryImpl;

public class FacetFilterSuggestionProcessor extends AbstractNamedFacetProcessor {

    private static final Logger logger = LoggerFactory.getLogger(FacetFilterSuggestionProcessor.class);

    public static final String FILTER = "filter";

    private QueryFactory queryFactory = new QueryFactoryImpl(new JavaEncoder());

    public final static String PREFERRED = "preferred";

    @Override
    public void processFacet(Facet facet) {

        if (hasParameter(PREFERRED)) {
            Map<String, String> preferredFilterValues = getParameterAsKeyValuePairs(PREFERRED);
            List<FacetFilter> filters = new ArrayList<FacetFilter>(preferredFilterValues.size());
            for (Map.Entry<String, String> preferredFilterValue : preferredFilterValues.entrySet()) {
                FacetFilter filter = facet.getFilter(preferredFilterValue.getKey());
                // A filter that matches every hit, such as count 100 of 100 hits, would not narrow
                // the results, so it is skipped; keys that match no filter are skipped too.
                if (filter != null && filter.getCount() < getResponse().getHits().getActual()) {
                    if (!filter.getValue().getDisplay().equals(preferredFilterValue.getValue())) {
                        // The new label is written to the filter inside the facet itself, so the
                        // facet shows the preferred label as well as the suggestion.
                        filter.getValue().setDisplay(preferredFilterValue.getValue());
                    }
                    filters.add(filter);
                    logger.trace("Preferred filter: {}", filter);
                }
            }

            for (FacetFilter<String> filter : filters) {
                QuerySuggestion qs = new QuerySuggestion();
                qs.setType(FILTER);
                qs.setLabel(filter.getValue().getDisplay());
                // Cloning leaves the response's own query unchanged, and each suggestion gets its
                // own copy with just its one filter added.
                Query query = queryFactory.clone(getResponse().getQuery());
                query.addFilter(filter);
                qs.setQuery(query);
                qs.setAutoCorrected(false);
                getResponse().addMessage(qs);
            }
        }

    }

}
