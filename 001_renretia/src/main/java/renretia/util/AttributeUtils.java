/*
 * Selects and orders key/value entries using a comma-separated key list. The core
 * namedListFromCollection takes KeyValuePair entries and a spec such as "b,*,-c". Named keys pull
 * in every value for that key, in spec order. "*" pulls in the remaining entries in input order,
 * except keys named later or negated with "-" anywhere. Any "=..." suffix on a token is ignored.
 * The other public methods turn maps, arrays and plain strings into pairs, run that filter, and
 * convert what survives back into values, keys or a key-to-array map.
 */
package renretia.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AttributeUtils<T> {

    /**
     * Wraps each value in a one-element list so a single-valued map can go through namedFromMap;
     * the LinkedHashMap keeps the input map's iteration order.
     */
    public Map<String, Collection<T>> convertToSingleValueListMap(Map<String, T> master) {

        Map<String, Collection<T>> result = new LinkedHashMap<>(master.size());

        for (Map.Entry<String, T> entry: master.entrySet()) {

            List<T> singleValueList = new ArrayList<>(1);
            singleValueList.add(entry.getValue());

            result.put(entry.getKey(), singleValueList);

        }


        return result;
    }

    public List<T> namedListFromCollection(String keysAsString, Map<String, T> master) {

        return namedFromMap(keysAsString, convertToSingleValueListMap(master));

    }

    /**
     * Flattens each array into one pair per element, filters the pairs with a String-typed helper,
     * then regroups them by key. Output keys follow the order of the filtered pairs, so they come
     * out in spec order rather than input order.
     */
    public Map<String, String[]> namedFromArrayBackedMap(String keysAsString, Map<String, String[]> master) {

        Collection<KeyValuePair<String, String>> pairs = new ArrayList<>(master.size());

        for (Map.Entry<String, String[]> entry: master.entrySet()) {
            for (String value: entry.getValue()) {
                pairs.add(new KeyValuePair<>(entry.getKey(), value));
            }
        }

        pairs = new AttributeUtils<String>().namedListFromCollection(keysAsString, pairs);

        Map<String, String[]> result = new LinkedHashMap<>(pairs.size());

        for (Iterator<KeyValuePair<String, String>> it = pairs.iterator(); it.hasNext();) {

            KeyValuePair<String, String> next = it.next();
            // A repeated key rebuilds its array with the new value appended, so each key's values
            // stay in filtered order.
            if (result.get(next.getKey()) != null) {
                List<String> values = new ArrayList<>(Arrays.asList(result.get(next.getKey())));
                values.add(next.getValue());
                result.put(next.getKey(), values.toArray(new String[0]));
            } else {
                result.put(next.getKey(), new String[] {next.getValue()});
            }
        }

        return result;


    }

    /**
     * Returns only the values of the selected pairs; the keys are dropped, so values of different
     * keys can no longer be told apart.
     */
    public List<T> namedFromMap(String keysAsString, Map<String, Collection<T>> master) {
        Collection<KeyValuePair<String, T>> pairs = new ArrayList<>(master.size());

        for (Map.Entry<String, Collection<T>> entry: master.entrySet()) {
            for (T value: entry.getValue()) {
                pairs.add(new KeyValuePair<>(entry.getKey(), value));
            }
        }

        pairs = namedListFromCollection(keysAsString, pairs);

        List<T> values = new ArrayList<>(pairs.size());

        for (Iterator<KeyValuePair<String, T>> it = pairs.iterator(); it.hasNext();) {
            values.add(it.next().getValue());
        }

        return values;
    }

    @SuppressWarnings("unchecked")
    public List<String> namedListFromStringCollection(String keysAsString, Collection<String> master) {

        Collection<KeyValuePair<String, T>> pairs = new ArrayList<>(master.size());

        for (String s: master) {
            // Each string serves as both key and value; the cast is unchecked, and this method
            // reads back only the keys.
            pairs.add(new KeyValuePair<String, T>(s, (T) s));
        }

        pairs = namedListFromCollection(keysAsString, pairs);

        List<String> result = new ArrayList<>(pairs.size());

        for (Iterator<KeyValuePair<String, T>> it = pairs.iterator(); it.hasNext();) {
            result.add(it.next().getKey());
        }

        return result;
    }

    public List<KeyValuePair<String, T>> namedListFromCollection(String keysAsString, Collection<KeyValuePair<String, T>> master) {

        List<KeyValuePair<String, T>> masterList = new ArrayList<>(master);
        List<KeyValuePair<String, T>> candidates = new ArrayList<>();

        // Tokens are not trimmed, so "a, b" looks up " b" and matches nothing; an empty spec
        // yields the single key "".
        String[] keys = keysAsString.split(",");

        // Extract the key names without any introspection as to their metadata.

        for (int i = 0; i < keys.length; i++) {
            keys[i] = keys[i].split("=")[0];
        }

        List<String> keysList = Arrays.asList(keys);

        for (int i = 0; i < keys.length; i++) {

            String key = keys[i];

            // Example: spec "*,b,-c" with entries a,b,c,d. At "*" the later keys are *, b and -c,
            // so a and d are taken, b is left for its own position and c is excluded; the result
            // is a, d, b.
            if (key.equals("*")) {

                // Grab all keys not prefixed with -

                int remainingKeys = keys.length - i;
                String[] futureKeysArray = new String[remainingKeys];
				System.arraycopy(keys, i, futureKeysArray, 0, remainingKeys);
                List<String> futureKeys = Arrays.asList(futureKeysArray);

                for (KeyValuePair<String, T> pair: masterList) {
                    if (!(candidates.contains(pair)) &&
                       (!futureKeys.contains(pair.getKey()) && (!futureKeys.contains(("-" + pair.getKey())) && (!keysList.contains(("-" + pair.getKey())))))) {
                        candidates.add(pair);
                    }
                }

            } else {
                 // Negated keys only matter to "*". A named key absent from the input adds
                 // nothing, and naming a key twice adds its values twice.
                 if (!key.startsWith("-")) {
                        if (containsKey(masterList, key)) {

                        List<T> values = getValues(masterList, key);
                        for (T value: values) {
                            candidates.add(new KeyValuePair<String, T>(key, value));
                        }
                    }
                }
            }
        }

        return candidates;
    }

    private List<T> getValues(List<KeyValuePair<String, T>> list, String key) {
        List<T> values = new ArrayList<>();
        for (KeyValuePair<String, T> k: list) {
            if (k.getKey().equals(key)) {
                values.add(k.getValue());
            }
        }
        return values;
    }

    private boolean containsKey(List<KeyValuePair<String, T>> list, String key) {
        for (KeyValuePair k: list) {
            if (k.getKey().equals(key)) {
                return true;
            }
        }
        return false;
    }

}
