/*
 * Turns a query into its URL parameters through QueryFactoryImpl and copies them into a TreeMap,
 * so the name does not depend on the order in which the factory returns them. Names and values are
 * escaped one by one before being joined.
 */
package renretia.offline;

import java.util.Map;
import java.util.TreeMap;

import renretia.model.Query;
import renretia.search.QueryFactory;
import renretia.util.QueryFactoryImpl;
import renretia.util.StringUtils;

/**
 * Names the file a query's response is recorded in. The name is the query's URL parameters in
 * the order of their names, each name and value URL-encoded so that the name holds no path
 * separator, followed by ".json", e.g. "f=author%3Amelville&q=whale.json". Equal queries get the
 * same name; a query with no parameters is named "default.json".
 */
public class CanonicalQueryNameEncoder {

    private static final String SUFFIX = ".json";

    private static final String DEFAULT_NAME = "default";

    private final QueryFactory queryFactory = new QueryFactoryImpl();

    /**
     * @return the file name for the query, or null when there is no query
     */
    public String encode(Query query) {
        if (query == null) {
            return null;
        }

        StringBuilder name = new StringBuilder();
        // The TreeMap sorts names in natural String order, so "f" always comes before "q".
        for (Map.Entry<String, String[]> parameter : new TreeMap<String, String[]>(queryFactory.toParameters(query, false)).entrySet()) {
            // A name with several values gives one pair per value, in array order, e.g. f with
            // values a and b gives f=a&f=b.
            for (String value : parameter.getValue()) {
                if (name.length() > 0) {
                    name.append('&');
                }
                name.append(encode(parameter.getKey())).append('=').append(encode(value));
            }
        }

        // When the parameter map is empty nothing was appended, and the fixed default name is
        // used.
        return (name.length() > 0 ? name.toString() : DEFAULT_NAME) + SUFFIX;
    }

    private static String encode(String text) {
        // URLEncoder leaves '*' as it is, which some file systems do not allow in a name.
        return StringUtils.encode(text).replace("*", "%2A");
    }
}
