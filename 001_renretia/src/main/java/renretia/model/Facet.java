/*
 * Models one facet: its filters, its settings and facts, and running count statistics. addFilter
 * keeps minCount, maxCount and sumOfCounts in step with the filters added. setFilters,
 * removeFilter and the setters change the list or the statistics without recomputing the other.
 * getFilter looks filters up by the text of their actual values.
 */
package renretia.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A facet of a response: the filters that a field offers, with their counts.
 * <p/>
 * Adding a filter updates the facet's minimum, maximum and sum of counts. Code that changes counts
 * afterwards keeps them up to date itself.
 */
public class Facet implements Serializable {

    private String id;
    private String field;
    private String displayName;
    private List<FacetFilter> filters = new ArrayList<FacetFilter>();
    private Parameters parameters = new Parameters();
    private Facts facts = new Facts();
    private double minCount;
    private double maxCount;
    private long sumOfCounts;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public List<FacetFilter> getFilters() {
        return filters;
    }

    public void setFilters(List<FacetFilter> filters) {
        this.filters = filters;
    }

    public void addFilter(FacetFilter filter) {
        // The first filter sets the minimum outright, since the field starts at 0 and Math.min
        // would keep that 0. For example, counts 5 then 3 give min 3, max 5 and sum 8.
        minCount = filters.isEmpty() ? filter.getCount() : Math.min(minCount, filter.getCount());
        // maxCount also starts at 0, so with non-negative counts the first filter's count becomes
        // the maximum.
        maxCount = Math.max(maxCount, filter.getCount());
        sumOfCounts += filter.getCount();
        filters.add(filter);
    }

    /**
     * The minimum, maximum and sum stay as they were after a removal.
     */
    public void removeFilter(FacetFilter filter) {
        filters.remove(filter);
    }

    /**
     * Filters are matched on the text of their actual value, so "5" finds a filter on the Long 5.
     *
     * @return the first filter whose actual value has the given value's text, or null
     */
    public FacetFilter getFilter(Object actual) {
        // A null value is matched as the empty string.
        String text = actual != null ? actual.toString() : "";
        for (FacetFilter filter : filters) {
            // Filters without a value are skipped, and the first match in list order wins.
            if (filter.getValue() != null && filter.getValue().getActualAsString().equals(text)) {
                return filter;
            }
        }
        return null;
    }

    public boolean hasFilter(Object actual) {
        return getFilter(actual) != null;
    }

    /**
     * Settings such as "type" ("date", "hierarchical"), "shallow", "recursive" and
     * "count-minimum".
     */
    public Parameters getParameters() {
        return parameters;
    }

    public void setParameterValue(String name, Object value) {
        parameters.setParameterValue(name, value);
    }

    public Facts getFacts() {
        return facts;
    }

    public double getMinCount() {
        return minCount;
    }

    public void setMinCount(double minCount) {
        this.minCount = minCount;
    }

    public double getMaxCount() {
        return maxCount;
    }

    public void setMaxCount(double maxCount) {
        this.maxCount = maxCount;
    }

    public long getSumOfCounts() {
        return sumOfCounts;
    }

    public void setSumOfCounts(long sumOfCounts) {
        this.sumOfCounts = sumOfCounts;
    }
}
