/*
 * Event that carries the user who was signed out; unlike LoginEvent, it passes no context to
 * Event.
 */
package renretia.security.event;

import renretia.event.Event;
import renretia.model.auth.User;

/**
 * Posted when a user has been signed out, e.g. because their Fusion session has expired.
 */
public class LogoutEvent extends Event {

    private final User user;

    public LogoutEvent(User user) {
        this.user = user;
    }

    public User getUser() {
        return user;
    }
}
