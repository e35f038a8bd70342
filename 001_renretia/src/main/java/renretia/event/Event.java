/*
 * Every event is itself a mutable HashMap of attributes; subclasses add typed fields or typed
 * getters over entries.
 */
package renretia.event;

import java.util.HashMap;
import java.util.Map;

/**
 * An event posted on the event bus. It carries its context as named attributes.
 */
public class Event extends HashMap<String, Object> {

    public Event() {
    }

    public Event(Map<String, Object> context) {
        // A null context gives an event with no attributes; entries are copied in, so later puts
        // to the context do not reach the event.
        if (context != null) {
            putAll(context);
        }
    }

    /**
     * Returns the attribute as text, or null when it is absent.
     */
    public String getAsString(String key) {
        Object value = get(key);
        // Uses toString, so a number stored as 5 reads as "5".
        return value == null ? null : value.toString();
    }
}
