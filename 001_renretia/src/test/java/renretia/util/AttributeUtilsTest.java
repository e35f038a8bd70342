/*
 * Checks how AttributeUtils picks key/value pairs, or array-valued map entries, by a
 * comma-separated list of names. Also checks that MapUtils flattens nested document maps into
 * sorted dotted keys.
 */
package renretia.util;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class AttributeUtilsTest {

    @Test
    public void namedKeyThenStarListsEachPairOnce() {

        List<KeyValuePair<String, String>> master = Arrays.asList(
                new KeyValuePair<>("title", "A title"),
                new KeyValuePair<>("author", "Ann"),
                new KeyValuePair<>("hidden", "secret"));

        // "title" comes first, "*" adds the rest without repeating title, and "-hidden" drops
        // hidden, which leaves title and then author.
        List<KeyValuePair<String, String>> named =
                new AttributeUtils<String>().namedListFromCollection("title,*,-hidden", master);

        assertEquals(Arrays.asList(new KeyValuePair<>("title", "A title"), new KeyValuePair<>("author", "Ann")), named);
    }

    @Test
    public void arrayBackedValuesKeepTheirOrder() {

        Map<String, String[]> master = new LinkedHashMap<>();
        master.put("tag", new String[] {"a", "b", "c"});
        master.put("id", new String[] {"1"});

        // The tag array comes back with a, b, c in the same order.
        Map<String, String[]> named = new AttributeUtils<String>().namedFromArrayBackedMap("tag,id", master);

        assertEquals(Arrays.asList("a", "b", "c"), Arrays.asList(named.get("tag")));
    }

    @Test
    public void nestedMapsAreFlattenedUnderDottedKeys() {

        // A list holding an empty map, and a null field, as parsed from a document.
        Map<String, Object> document = new LinkedHashMap<>();
        // The empty map adds no key, and the map inside the list gives authors.name.
        document.put("authors", Arrays.asList(new LinkedHashMap<>(), Collections.singletonMap("name", "Ann")));
        document.put("title", "Moby Dick");
        document.put("year", null);

        Map<String, Object> flattened = MapUtils.flattenAndSortMap(document, String.class);

        // Keys come out in sorted order, and a null value stays as a key mapped to null.
        assertEquals("{authors.name=Ann, title=Moby Dick, year=null}", flattened.toString());
    }

}
