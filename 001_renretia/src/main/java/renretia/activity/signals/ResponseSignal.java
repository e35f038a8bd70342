/*
 * Signal subtype that passes the TYPE "response" to the Signal constructor.
 */
package renretia.activity.signals;

/**
 * Signal of a search being answered; built by ResponseSubscriber.
 */
public class ResponseSignal extends Signal {

    public static final String TYPE = "response";

    public ResponseSignal() {
        super(TYPE);
    }
}
