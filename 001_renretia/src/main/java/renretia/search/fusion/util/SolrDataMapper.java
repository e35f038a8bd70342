/*
 * Converts a Solr NamedList into a DataObject by walking it entry by entry. map starts collect on
 * a new DataObject, and collect stores each converted value under its name. value recurses, so
 * nested named lists become LinkedHashMaps and lists are copied element by element. A name that
 * repeats turns its entry into a list of all its values, in order.
 */
package renretia.search.fusion.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.solr.common.util.NamedList;

import renretia.model.DataObject;

/**
 * Maps a Solr {@link NamedList}, such as the "fusion" section or the response header of a response
 * from Fusion, onto a {@link DataObject}.
 * <p/>
 * Nested named lists become {@link LinkedHashMap}s, also inside lists, as
 * {@link NamedList#asMap(int)} gives them. As there, a name that occurs more than once keeps all
 * its values, gathered in a list in their order.
 */
public class SolrDataMapper {

    /**
     * A null named list gives an empty DataObject rather than null.
     */
    public DataObject map(NamedList namedList) {
        DataObject dataObject = new DataObject();
        if (namedList != null) {
            collect(namedList, dataObject);
        }
        return dataObject;
    }

    @SuppressWarnings("unchecked")
    private static void collect(NamedList namedList, Map<String, Object> target) {
        for (int i = 0; i < namedList.size(); i++) {
            String name = namedList.getName(i);
            Object value = value(namedList.getVal(i));
            // On the second occurrence of a name, the stored value is wrapped in a new list, and
            // later occurrences are appended to that same list; e.g. entries x=1, x=2, x=3 give
            // x=[1, 2, 3].
            if (target.containsKey(name)) {
                // The lists here are copies, so adding to one changes nothing of the named list.
                Object old = target.get(name);
                List<Object> values;
                if (old instanceof List) {
                    values = (List<Object>) old;
                } else {
                    values = new ArrayList<Object>();
                    values.add(old);
                    target.put(name, values);
                }
                values.add(value);
            } else {
                target.put(name, value);
            }
        }
    }

    /**
     * Named lists and lists come back as new containers, so the DataObject never holds the
     * NamedList's own ones; any other value is passed through as the same object.
     */
    private static Object value(Object value) {
        if (value instanceof NamedList) {
            Map<String, Object> map = new LinkedHashMap<String, Object>();
            collect((NamedList) value, map);
            return map;
        } else if (value instanceof List) {
            List<Object> list = new ArrayList<Object>();
            for (Object element : (List<?>) value) {
                list.add(value(element));
            }
            return list;
        }
        return value;
    }
}
