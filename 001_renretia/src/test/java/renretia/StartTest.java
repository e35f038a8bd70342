/*
 * Starts the program through TestStart and checks several things about the service-loaded modules.
 * They must be configured in priority order, get the shared event bus and startup config, be kept
 * by the application and be told when the injector is ready. The static configured list records
 * configure calls across both modules.
 */
package renretia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.common.eventbus.EventBus;
import com.google.inject.Injector;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import renretia.event.EventBusContext;
import renretia.fig.Config;
import renretia.fig.annotation.Configure;

public class StartTest {

    /**
     * Static because the loader, not the test, creates the modules, so their configure calls can
     * only report here.
     */
    static final List<String> configured = new ArrayList<String>();

    /** Listed last in META-INF/services, loaded first. */
    public static class EarlyModule extends AbstractRenreTiaModule {
        /**
         * Filled from the startup config, which must set configured to yes for the assertion below
         * to pass.
         */
        @Configure(with = "startup")
        Config startup;
        EventBus bus;
        Injector readyWith;

        public EarlyModule() {
            super(Priority.HIGHEST);
        }

        @Override
        protected void configure() {
            configured.add("early");
            // eventBus is the base module's field, captured here to compare with the context's
            // bus.
            bus = eventBus;
        }

        @Override
        public void afterInjectorInitialised(Injector injector) {
            readyWith = injector;
        }
    }

    public static class LateModule extends AbstractRenreTiaModule {
        public LateModule() {
            super(Priority.LOWEST);
        }

        @Override
        protected void configure() {
            configured.add("late");
        }
    }

    @Test
    public void startFindsOrdersAndConfiguresTheModules() {
        Injector injector = TestStart.start(null);

        // Only checks that early is the entry right before late, so other modules configured
        // around them don't matter.
        assertEquals("priority order", "early", configured.get(configured.indexOf("late") - 1));
        EarlyModule early = null;
        // The application's module list is searched because the loader, not the test, holds the
        // instance.
        for (RenreTiaModule module : RenreTiaApplication.getInstance().getModules()) {
            if (module instanceof EarlyModule) {
                early = (EarlyModule) module;
            }
        }
        assertNotNull("added to the application for shutdown", early);
        assertSame(EventBusContext.getInstance(), early.bus);
        assertSame(EventBusContext.getInstance(), injector.getInstance(EventBus.class));
        assertEquals("yes", early.startup.value("configured").as_string());
        // The injector given to afterInjectorInitialised must be the one start returned.
        assertSame(injector, early.readyWith);
        assertTrue(RenreTiaApplication.getInstance().getModules().stream().anyMatch(m -> m instanceof LateModule));
    }
}
