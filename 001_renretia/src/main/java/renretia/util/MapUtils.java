package renretia.util;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import renretia.model.Field;
import renretia.model.Value;

/**
 * Static helpers that flatten nested maps into one level with dotted keys.
 */
public class MapUtils {

    /**
     * Nested keys are joined with dots, so {"a": {"b": x, "c": y}} becomes "a.b" -> x and "a.c" ->
     * y. The TreeMap keeps the result sorted by key.
     */
    public static <E> Map<String, E> flattenAndSortMap(Map<String, E> map, Class leafClass) {

        Map<String, E> flattenedMap = new TreeMap<>();

        walkThroughMap(flattenedMap, map, new StringBuilder(), leafClass);

        return flattenedMap;
    }

    /**
     * keyChain is one builder shared across the whole recursion, holding the dotted prefix for the
     * current level; each level must leave it as it found it.
     */
    private static <E> void walkThroughMap(Map<String, E> flattenedMap, Map<String, E> map, StringBuilder keyChain, Class leafClass) {

        int entryCount = 1;

        for(Map.Entry<String, E> entry : map.entrySet()) {

            String key = entry.getKey();
            E value = entry.getValue();

            // A null value is stored as a leaf. Values that are neither leafClass instances nor Lists
            // are cast to Map, so any other type throws ClassCastException.
            if(value != null && !leafClass.isInstance(value)) {

                if(value instanceof List) {

                    if(((List) value).size() > 0) {

                        // List elements must themselves be maps. An empty one adds no keys, and could
                        // not take its prefix off again.
                        for(Map<String, E> fieldValue : (List<Map<String, E>>) (List) value) {

                            if(fieldValue.size() > 0) {
                                walkThroughMap(flattenedMap, fieldValue, keyChain.append(key).append('.'), leafClass);
                            }
                        }

                    }else {

                        // An empty list is stored as a leaf under its full key.
                        addEntryToFlattenedMap(flattenedMap, entry, keyChain);
                    }

                }else if(((Map) value).size() > 0) {

                    walkThroughMap(flattenedMap, (Map<String, E>) value, keyChain.append(key).append('.'), leafClass);

                }else {

                    // An empty map is stored as a leaf under its full key.
                    addEntryToFlattenedMap(flattenedMap, entry, keyChain);
                }

            }else {

                addEntryToFlattenedMap(flattenedMap, entry, keyChain);
            }

            // Check whether all entries at this level have been processed and if so
            // remove from key and continue processing next level of entries
            if(keyChain.length() > 0 && entryCount == map.size()) {

                String[] keys = keyChain.toString().split("\\.");

                String parentKey = keys[keys.length - 1];

                keyChain.delete(keyChain.length() - (parentKey.length() + 1), keyChain.length());

            }

            entryCount ++;
        }
    }

    /**
     * Writes one leaf under prefix plus key, then removes the key again so keyChain is unchanged
     * on return.
     */
    private static <E> void addEntryToFlattenedMap(Map<String, E> flattenedMap, Map.Entry<String, E> entry, StringBuilder keyChain) {

        String key = entry.getKey();
        E value = entry.getValue();

        // Add the entry to the flattened map
        if(keyChain.length() > 0) {

            String targetKey = keyChain.append(key).toString();

            // On a duplicate key the first value is kept. A later value is only added to it when
            // the stored value is a Field; otherwise it is dropped.
            if (flattenedMap.containsKey(targetKey)) {

                E targetValue = flattenedMap.get(targetKey);

                // A field exists in the main fields so we need to add this as a value
                if (targetValue instanceof Field) {

                    ((Field) targetValue).addValue(new Value(value));
                }

            } else {

                flattenedMap.put(targetKey, value);
            }

            keyChain.delete(keyChain.length() - key.length(), keyChain.length());

        }else {

            flattenedMap.put(key, value);
        }
    }
}
