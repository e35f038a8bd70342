/*
 * Signal subtype that passes the TYPE "click" to the Signal constructor.
 */
package renretia.activity.signals;

/**
 * Signal of a click on a link; built by ClickEventSubscriber.
 */
public class ClickSignal extends Signal {

    public static final String TYPE = "click";

    public ClickSignal() {
        super(TYPE);
    }
}
