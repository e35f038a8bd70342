/*
 * Event that carries the user who signed in, with the sign-in attributes passed to the base Event
 * as its context.
 */
package renretia.security.event;

import java.util.Map;

import renretia.event.Event;
import renretia.model.auth.User;

/**
 * Posted when a user has signed in; the context holds the attributes that go with the sign-in.
 */
public class LoginEvent extends Event {

    private final User user;

    public LoginEvent(Map<String, Object> context, User user) {
        super(context);
        this.user = user;
    }

    public User getUser() {
        return user;
    }
}
