/*
 * Holds a reference to the reloaded Fig, not a copy, so later reloads of that Fig show through
 * getFig too.
 */
package renretia.conf.event;

import renretia.event.Event;
import renretia.fig.Fig;

/**
 * Posted once the configuration has been read again, for whoever keeps settings taken from it.
 */
public class FigReloadedEvent extends Event {

    private final Fig fig;

    public FigReloadedEvent(Fig fig) {
        this.fig = fig;
    }

    public Fig getFig() {
        return fig;
    }
}
