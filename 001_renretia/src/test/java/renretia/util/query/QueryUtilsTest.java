/*
 * Checks the lookups of QueryUtils and the key=value parsing of ParameterUtils. Filters are
 * matched by field and by the string form of their value, so a Long 5 matches "5" and values of
 * mixed types can be searched together. A key=value text is split at its first '=' only.
 */
package renretia.util.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import renretia.util.KeyValuePair;
import renretia.model.Filter;

public class QueryUtilsTest {

    @Test
    public void filtersAreFoundByFieldAndByTheTextOfTheirValue() {
        Filter<Long> five = new Filter<>("size", 5L);
        Filter<String> red = new Filter<>("colour", "red");
        Filter<String> six = new Filter<>("size", "6");
        List<Filter> filters = Arrays.<Filter>asList(five, red, six);

        // Both size filters match although one holds a Long and one a String, and list order is
        // kept.
        assertEquals(Arrays.asList(five, six), QueryUtils.getFiltersForField(filters, "size"));
        assertSame(five, QueryUtils.getFilter(filters, "size", "5"));
        // A matching value text on another field does not count.
        assertNull(QueryUtils.getFilter(filters, "colour", "5"));
    }

    @Test
    public void aKeyValueIsSplitAtTheFirstEqualsSign() {
        KeyValuePair<String, String> pair = ParameterUtils.parseKeyValue("Accept=a=b");
        assertEquals("Accept", pair.getKey());
        assertEquals("a=b", pair.getValue());
        // Text without '=' gives null, not a pair with an empty value.
        assertNull(ParameterUtils.parseKeyValue("no separator"));
    }
}
