/*
 * Signal subtype that passes the TYPE "login" to the Signal constructor.
 */
package renretia.activity.signals;

/**
 * Signal of a user signing in; built by LoginSubscriber.
 */
public class LoginSignal extends Signal {

    public static final String TYPE = "login";

    public LoginSignal() {
        super(TYPE);
    }
}
