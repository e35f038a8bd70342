/*
 * Starts the program for tests the way the real start does, but without the licence restriction
 * module. It then posts InjectorReady and blocks until the overridden injectorReady hook runs. The
 * latch is the only link between the posting thread and that hook.
 */
package renretia;

import com.google.inject.Guice;
import com.google.inject.Injector;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletContext;

import renretia.event.InjectorReady;
import renretia.license.LicenseRestrictionsModule;

/**
 * Test-scope harness: builds the injector exactly as RenreTiaApplication.start does, from the
 * program's own Start and InitializerModule, leaving out only the LicenseRestrictionsModule, so
 * that tests and tries begin behind the licence check.
 */
public class TestStart extends Start {

    private final CountDownLatch ready = new CountDownLatch(1);

    @Override
    protected List<RenreTiaModule> loadModules() {
        List<RenreTiaModule> modules = new ArrayList<RenreTiaModule>();
        // Filters the parent's list by type, so module order is unchanged.
        for (RenreTiaModule module : super.loadModules()) {
            if (!(module instanceof LicenseRestrictionsModule)) {
                modules.add(module);
            }
        }
        return modules;
    }

    @Override
    protected void injectorReady(Injector injector) {
        // The parent hook runs first, so the latch opens only after it has finished.
        super.injectorReady(injector);
        ready.countDown();
    }

    /**
     * Builds the injector, hands it to the application and waits until every module has been
     * told that it is ready.
     */
    public static Injector start(ServletContext context) {
        TestStart loader = new TestStart();
        loader.setServletContext(context);
        Injector injector = Guice.createInjector(new InitializerModule(loader, context));
        // Set before posting, so anything reached from the event already finds this injector on
        // the application.
        RenreTiaApplication.getInstance().setInjector(injector);
        loader.eventBus.post(new InjectorReady());
        try {
            // Waits at most 30 seconds, and a timeout fails the start. An interrupt only restores
            // the flag and returns the injector anyway.
            if (!loader.ready.await(30, TimeUnit.SECONDS)) {
                throw new IllegalStateException("The modules were not told that the injector is ready");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return injector;
    }
}
