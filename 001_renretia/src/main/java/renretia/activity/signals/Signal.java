/*
 * Base record for activity data. Each new signal gets a random UUID id, its creation time in epoch
 * milliseconds and its type, all stored as ordinary DataObject fields.
 */
package renretia.activity.signals;

import java.util.Date;
import java.util.UUID;

import renretia.model.DataObject;

/**
 * Signal represents a basis for data that needs to be sent via renretia's activity monitoring
 *
 */
public class Signal extends DataObject {

    public static final String FIELD_TIMESTAMP = "timestamp";

    public static final String FIELD_TYPE = "type";

    public static final String FIELD_ID = "id";

    /**
     * Create a new Signal of the given type
     */
    public Signal(String type) {
        super();

        put(FIELD_ID, UUID.randomUUID().toString());
        // The time is stored as a long, and getTimestamp reads it back as a Date through
        // getAsDate.
        put(FIELD_TIMESTAMP, new Date().getTime());
        put(FIELD_TYPE, type);
    }

    public String getId() {
        return getAsString(FIELD_ID);
    }

    /**
     * Replaces the UUID assigned at construction.
     */
    public void setId(String id) {
        put(FIELD_ID, id);
    }

    public String getType() {
        return getAsString(FIELD_TYPE);
    }

    public Date getTimestamp() {
        return getAsDate(FIELD_TIMESTAMP);
    }

}
