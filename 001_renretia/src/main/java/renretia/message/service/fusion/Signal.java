/*
 * Holds one signal for JSON writing. The class-level NON_NULL rule drops null properties, which is
 * why the timestamp is a boxed Long rather than a primitive.
 */
package renretia.message.service.fusion;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A signal in the form the Fusion Signals API takes: {"id":…,"type":…,"timestamp":…,"params":{…}}.
 * An id or timestamp that was never set is left out, so that Fusion assigns it.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Signal {

    private String id;

    private String type;

    /**
     * Stays null until setTimestamp is called, so an unset timestamp is left out of the JSON.
     */
    private Long timestamp;

    /**
     * Starts as an empty insertion-ordered map, so params are written in the order they were added
     * and are never null. An empty map is still written, since it is not null.
     */
    private Map<String, Object> params = new LinkedHashMap<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * @return the time of the signal in milliseconds since the epoch, or null if never set
     */
    public Long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void addParam(String name, Object value) {
        // A repeated name replaces the earlier value.
        params.put(name, value);
    }
}
