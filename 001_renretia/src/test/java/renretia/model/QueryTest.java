/*
 * Checks that Query equality and hash codes follow what a filter searches for, namely field,
 * value, exclusion and optionality, but not the display text. Filter lookups and removal match
 * loosely, ignoring optionality, group and the type of the value unless a flag asks otherwise.
 */
package renretia.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class QueryTest {

    /**
     * Every query shares the value "shoes" and holds exactly one filter, so any difference comes
     * from that filter alone.
     */
    private static Query query(Filter filter) {
        Query query = new Query();
        query.setValue("shoes");
        query.addFilter(filter);
        return query;
    }

    @Test
    public void queriesThatSearchDifferentlyDiffer() {
        Filter<String> red = new Filter<>("colour", "red");
        Filter<String> notRed = new Filter<>("colour", "red");
        notRed.setExclude(true);
        Filter<String> optionalRed = new Filter<>("colour", "red");
        optionalRed.setOptional(Filter.Optional.VALUE);

        // A Value whose display is "Red" still equals the plain "red" filter, so display text is
        // left out of equality.
        assertEquals(query(red), query(new Filter<>("colour", new Value<>("red", "Red"))));
        assertEquals(query(red).hashCode(), query(new Filter<>("colour", "red")).hashCode());
        // Exclusion alone changes the hash code, and optionality alone breaks equality.
        assertNotEquals(query(red).hashCode(), query(notRed).hashCode());
        assertNotEquals(query(red), query(optionalRed));
    }

    @Test
    public void filterLookupsIgnoreOptionalAndGroup() {
        FacetFilter<Long> facetFilter = new FacetFilter<>();
        facetFilter.setField("size");
        facetFilter.setValue(new Value<>(42L));

        Filter<String> fromUrl = new Filter<>("size", "42");
        fromUrl.setOptional(Filter.Optional.VALUE);
        fromUrl.setGroup(1);
        Query query = query(fromUrl);

        // A facet filter holding the Long 42 matches the String "42" filter taken from a URL, even
        // though that filter is optional and in group 1.
        assertTrue(query.hasFilter(facetFilter));
        assertTrue(query.hasFilter(facetFilter, false, false));
        // Setting the first flag makes the lookup heed a difference between the two filters that
        // the one- and two-argument forms ignore.
        assertFalse(query.hasFilter(facetFilter, true, false));
        // Removal matches as loosely as hasFilter, so the URL filter goes even though it is not
        // equal to facetFilter.
        query.removeFilter(facetFilter);
        assertTrue(query.getFilters().isEmpty());
    }
}
