/*
 * Picks the filters with the highest counts from a facet while keeping their original order. A
 * copy is sorted by count, its first show entries are collected by identity, and the original list
 * is then walked to keep those entries.
 */
package renretia.ui.jsp.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.model.FacetFilter;

/**
 * Weighs a facet's filters by their counts on the server, for lists that show the heaviest
 * filters only (e.g. a tag cloud sorted by name afterwards).
 */
public class ServerWeightCalculatorImpl {

    private static final Logger logger = LoggerFactory.getLogger(ServerWeightCalculatorImpl.class);

    /**
     * Must not be negative, because subList rejects a negative end. Zero keeps nothing.
     */
    private final int show;

    /**
     * @param show how many filters to keep
     */
    public ServerWeightCalculatorImpl(int show) {
        this.show = show;
    }

    /**
     * @return a new list of the show filters with the highest counts, in the order given; on
     * equal counts the earlier filter is kept
     */
    public List<FacetFilter> addWeight(String field, List<FacetFilter> filters) {
        List<FacetFilter> byCount = new ArrayList<FacetFilter>(filters);
        // List.sort is stable, so filters with equal counts keep their input order, and the
        // earlier one lands among the first show entries.
        byCount.sort(FacetFilter.getCountComparator());

        // The set uses identity rather than equals, so two distinct filters that compare equal are
        // not both kept when only one was chosen.
        Set<FacetFilter> heaviest = Collections.newSetFromMap(new IdentityHashMap<FacetFilter, Boolean>());
        heaviest.addAll(byCount.subList(0, Math.min(show, byCount.size())));

        List<FacetFilter> weighted = new ArrayList<FacetFilter>();
        // Walking the input rather than byCount restores the given order.
        for (FacetFilter filter : filters) {
            if (heaviest.contains(filter)) {
                weighted.add(filter);
            }
        }

        logger.trace("Kept {} of {} filters of field {} by weight", weighted.size(), filters.size(), field);
        return weighted;
    }
}
