/*
 * Collects the filters of one group number and sorts each into a per-field FieldExpression.
 * Optional filters in a numbered group go instead into a single group-wide optional list.
 * QueryExpressionBuilder creates the groups and calls addFilter in filter order, and the getters
 * expose the result.
 */
package renretia.util.query;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import renretia.model.Filter;

/**
 * The filters that share a group number ({@link Filter#getGroup()}, -1 for none), with one
 * {@link FieldExpression} per field in the order the fields first appear.
 * <p/>
 * Optional filters are alternatives on their field, except in a numbered group, where they are
 * alternatives for the whole group: there they are the group's optional filters, of which one
 * must match, whatever their fields.
 */
public class RefinementGroup {

    private final int group;
    /**
     * Every filter is kept here, whatever list it also goes to, so getFilters and
     * getVisibleFilters see all of them.
     */
    private final List<Filter> filters = new ArrayList<Filter>();
    /**
     * Keyed by field, with fields kept in first-seen order. A LinkedHashMap also accepts a null
     * field as a key.
     */
    private final Map<String, FieldExpression> fieldExpressions = new LinkedHashMap<String, FieldExpression>();
    /**
     * Only filled in numbered groups. It stays empty for group -1.
     */
    private final List<Filter> optionalFilters = new ArrayList<Filter>();

    public RefinementGroup(int group) {
        this.group = group;
    }

    /**
     * Adds the filter to the group and to its field expression or the group's optional filters.
     */
    public void addFilter(Filter filter) {
        filters.add(filter);

        // Any optional value other than NONE counts, not only VALUE.
        boolean optional = filter.getOptional() != Filter.Optional.NONE;

        // In group 3, optional filters on colour and on size both land in optionalFilters and make
        // no FieldExpression. In group -1 they would go to the colour and size expressions
        // instead. A field with only optional filters in a numbered group therefore has no
        // FieldExpression.
        if (optional && group != -1) {
            optionalFilters.add(filter);
            return;
        }

        FieldExpression fieldExpression = fieldExpressions.get(filter.getField());
        if (fieldExpression == null) {
            fieldExpression = new FieldExpression(filter.getField());
            fieldExpressions.put(filter.getField(), fieldExpression);
        }

        if (optional) {
            fieldExpression.getOptional().add(filter);
        } else {
            fieldExpression.getRequired().add(filter);
        }
    }

    /**
     * @return the group number, -1 for the filters that have none
     */
    public int getGroup() {
        return group;
    }

    /**
     * @return all filters of the group, in order
     */
    public List<Filter> getFilters() {
        // The group's own list is returned, so changes to it change the group.
        return filters;
    }

    /**
     * @return the filters of the group that are not hidden, in order
     */
    public List<Filter> getVisibleFilters() {
        // A new list on each call, so hiding a filter later doesn't change a list already
        // returned.
        List<Filter> visible = new ArrayList<Filter>();
        for (Filter filter : filters) {
            if (!filter.isHidden()) {
                visible.add(filter);
            }
        }
        return visible;
    }

    public List<FieldExpression> getFieldExpressions() {
        // A fresh list on each call, but the FieldExpressions in it are the live ones.
        return new ArrayList<FieldExpression>(fieldExpressions.values());
    }

    public List<Filter> getOptionalFilters() {
        return optionalFilters;
    }
}
