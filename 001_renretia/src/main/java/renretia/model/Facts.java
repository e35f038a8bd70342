/*
 * Maps each key, in insertion order, to a list of values that addValue creates on first use and
 * appends to afterwards.
 */
package renretia.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Named lists of values gathered about a result, filter, facet or response, e.g. statistics.
 */
public class Facts extends LinkedHashMap<String, List<Object>> {

    /**
     * Appends the value to the list under the key.
     */
    public void addValue(String key, Object value) {
        List<Object> values = get(key);
        // A key with no list yet gets a new one, so the first addValue for a key works.
        if (values == null) {
            values = new ArrayList<Object>();
            put(key, values);
        }
        values.add(value);
    }
}
