/*
 * Holds no state: getInjector asks the application singleton on each call, so it returns whatever
 * injector the application has at that moment.
 */
package renretia.event;

import com.google.inject.Injector;

import renretia.RenreTiaApplication;

/**
 * Posted once the application's injector has been built.
 */
public class InjectorReady extends Event {

    /**
     * The injector the application holds; it is set before this event is posted.
     */
    public Injector getInjector() {
        return RenreTiaApplication.getInstance().getInjector();
    }
}
