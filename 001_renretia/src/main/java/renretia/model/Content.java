/*
 * A result turned into a content item for storing.
 */
package renretia.model;

import java.util.LinkedHashMap;

/**
 * A content item to store in, or loaded from, a platform.
 */
public class Content extends Result {

    public Content() {
    }

    /**
     * Takes the result's id and its own copy of the field map, so removing a field here leaves
     * the result as it was.
     */
    public Content(Result result) {
        setId(result.getId());
        // The map is new but its Field objects are shared, so changing a field's values shows in
        // both objects.
        setFields(new LinkedHashMap<String, Field>(result.getFields()));
    }
}
