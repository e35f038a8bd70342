/*
 * Turns on JSON recording of search responses once the injector is ready, but only when the system
 * property renretia.offline.recording equals "true" in any letter case. It then creates a
 * SearchResponseSubscriber, points it at the folder named by renretia.offline.recording.path or
 * else at "offline-data", and registers it on the inherited event bus.
 */
package renretia.offline;

import com.google.inject.Injector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.AbstractRenreTiaModule;
import renretia.RenreTiaModule;
import renretia.offline.subscribers.SearchResponseSubscriber;

/**
 * A small module for recording the data received from a search in the form of JSON.
 */
public class RecordingModule extends AbstractRenreTiaModule {

    private final static Logger logger = LoggerFactory.getLogger(RecordingModule.class);

    private static final String IS_RECORDING = "renretia.offline.recording";
    private static final String RECORDING_PATH = "renretia.offline.recording.path";

    private static final String DEFAULT_ROOT_FOLDER = "offline-data";

    public RecordingModule() {
        super(RenreTiaModule.Priority.LOWEST);
    }

    /**
     * Nothing is bound here; all of this module's work happens in afterInjectorInitialised.
     */
    @Override
    protected void configure() {

    }

    @Override
    public void afterInjectorInitialised(Injector injector) {

        // equalsIgnoreCase returns false for a null argument, so recording stays off when the
        // property is unset.
        if ("true".equalsIgnoreCase(System.getProperty(IS_RECORDING))) {
            try {
                SearchResponseSubscriber subscriber = new SearchResponseSubscriber();
                if (System.getProperty(RECORDING_PATH) != null) {
                    subscriber.setRootFolder(System.getProperty(RECORDING_PATH));
                } else {
                    subscriber.setRootFolder(DEFAULT_ROOT_FOLDER);
                }
                eventBus.register(subscriber);
                logger.info("Offline Recording Module loaded - storing data in {}", subscriber.getRootFolder());
            } catch (Throwable t) {
                logger.error("Error when processing injector-ready event", t);
            }
        }
    }
}
