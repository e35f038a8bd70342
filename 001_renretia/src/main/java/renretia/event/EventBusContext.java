/*
 * Holds one process-wide Guava event bus whose subscribers are called asynchronously on a shared
 * cached thread pool.
 */
package renretia.event;

import com.google.common.eventbus.AsyncEventBus;
import com.google.common.eventbus.EventBus;

import java.util.concurrent.Executors;

public class EventBusContext {
    private static final EventBus eventBus = new AsyncEventBus(Executors.newCachedThreadPool());

    private EventBusContext(){}

    public static EventBus getInstance(){
        return eventBus;
    }
}
