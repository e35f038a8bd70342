/*
 * Signal subtype for page requests that passes the TYPE "request" to the Signal constructor.
 */
package renretia.activity.signals;

/**
 * Signal of a page request, with its query when it has one; built by RequestEventSubscriber.
 */
public class RequestSignal extends Signal {

    public static final String TYPE = "request";

    public RequestSignal() {
        super(TYPE);
    }
}
