/*
 * Adds to a Filter the result count, child filters for hierarchies, a flag for children not
 * fetched, and facts. copy carries all of these, and two comparators order filters by display text
 * or by count.
 */
package renretia.model;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * A filter offered by a facet, with the number of results it would leave and, for hierarchies,
 * the filters below it. Equality and text are those of {@link Filter}.
 */
public class FacetFilter<T> extends Filter<T> {

    private long count;
    private List<FacetFilter> relatedFilters = new ArrayList<FacetFilter>();
    private boolean moreRelatedFilters;
    private Facts facts = new Facts();

    public long getCount() {
        return count;
    }

    public void setCount(long count) {
        this.count = count;
    }

    public List<FacetFilter> getRelatedFilters() {
        return relatedFilters;
    }

    public void setRelatedFilters(List<FacetFilter> relatedFilters) {
        this.relatedFilters = relatedFilters;
    }

    public void addRelatedFilter(FacetFilter filter) {
        relatedFilters.add(filter);
    }

    public boolean hasRelatedFilters() {
        // A null list, possible after setRelatedFilters(null), counts as having none.
        return relatedFilters != null && !relatedFilters.isEmpty();
    }

    /**
     * Set when the filter has children that were not fetched, e.g. the next level of a
     * hierarchy.
     */
    public void setMoreRelatedFilters(boolean moreRelatedFilters) {
        this.moreRelatedFilters = moreRelatedFilters;
    }

    public boolean hasMoreRelatedFilters() {
        return moreRelatedFilters;
    }

    public Facts getFacts() {
        return facts;
    }

    /**
     * @return a facet filter with the same settings, count and facts, and a copy of the related
     * filter list
     */
    @Override
    public FacetFilter<T> copy() {
        FacetFilter<T> copy = new FacetFilter<T>();
        copyTo(copy);
        copy.count = count;
        // The list is new but holds the same child filters, so editing a child shows in both
        // copies; a null list stays null.
        copy.relatedFilters = relatedFilters != null ? new ArrayList<FacetFilter>(relatedFilters) : null;
        copy.moreRelatedFilters = moreRelatedFilters;
        // The facts get a new map, but its lists are the same list objects as the original's.
        copy.facts = new Facts();
        copy.facts.putAll(facts);
        return copy;
    }

    /**
     * Orders by display text, ignoring case.
     */
    public static Comparator<FacetFilter> getAlphabeticalComparator() {
        return new Comparator<FacetFilter>() {
            @Override
            public int compare(FacetFilter f1, FacetFilter f2) {
                // Both filters need a value with display text.
                return f1.getValue().getDisplay().compareToIgnoreCase(f2.getValue().getDisplay());
            }
        };
    }

    /**
     * Orders by count, highest first.
     */
    public static Comparator<FacetFilter> getCountComparator() {
        return new Comparator<FacetFilter>() {
            @Override
            public int compare(FacetFilter f1, FacetFilter f2) {
                // The arguments are swapped so higher counts sort first, for example 7 before 3.
                // Long.compare avoids the overflow that subtracting could cause.
                return Long.compare(f2.getCount(), f1.getCount());
            }
        };
    }
}
