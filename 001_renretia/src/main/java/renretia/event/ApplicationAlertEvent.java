/*
 * Stores its text as the "message" entry of the event map, so getMessage and any subscriber
 * reading the map see the same value.
 */
package renretia.event;

/**
 * An alert for whoever runs the application, such as a licence about to expire.
 */
public class ApplicationAlertEvent extends Event {

    public static final String MESSAGE = "message";

    public ApplicationAlertEvent(String message) {
        put(MESSAGE, message);
    }

    public String getMessage() {
        return getAsString(MESSAGE);
    }
}
