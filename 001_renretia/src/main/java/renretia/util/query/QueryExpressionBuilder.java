/*
 * Groups filters by their group number in one pass at construction. The LinkedHashMap keeps the
 * groups in the order of their first filter, and each group receives its filters in list order.
 * The groups are built only once, so later changes to the filter list are not reflected.
 */
package renretia.util.query;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import renretia.model.Filter;

/**
 * Sorts a list of filters into {@link RefinementGroup}s by their group number, in the order the
 * groups first appear. Engine-specific builders, such as the Solr one, write the groups out as
 * query expressions.
 */
public class QueryExpressionBuilder {

    private final List<RefinementGroup> refinementGroups;

    public QueryExpressionBuilder(List<Filter> filters) {
        Map<Integer, RefinementGroup> groups = new LinkedHashMap<Integer, RefinementGroup>();

        // For filters with groups 2, -1, 2 this makes two groups, 2 then -1, with group 2 holding
        // the first and third filters.
        for (Filter filter : filters) {
            RefinementGroup group = groups.get(filter.getGroup());
            if (group == null) {
                group = new RefinementGroup(filter.getGroup());
                groups.put(filter.getGroup(), group);
            }
            group.addFilter(filter);
        }

        // The map's values are copied into a list that the getter then returns as is.
        refinementGroups = new ArrayList<RefinementGroup>(groups.values());
    }

    /**
     * @return the groups; none when there are no filters
     */
    public List<RefinementGroup> getRefinementGroups() {
        return refinementGroups;
    }
}
