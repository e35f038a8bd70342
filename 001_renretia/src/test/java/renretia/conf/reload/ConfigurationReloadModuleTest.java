/*
 * Points the configuration at a temporary overlay folder through system properties and starts
 * ConfigurationReloadModule with a private event bus. It then checks that writing files or adding
 * folders under the overlay reloads the shared Fig and announces it with FigReloadedEvent. The
 * test registers itself on the bus and queues each event, and awaitReload drains the queue until
 * the expected value appears.
 */
package renretia.conf.reload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.inject.Guice;
import com.google.inject.Injector;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import renretia.conf.event.FigReloadedEvent;
import renretia.fig.Fig;
import renretia.util.FigUtils;

public class ConfigurationReloadModuleTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * A blocking queue lets the test wait for events that the module may post from another thread.
     */
    private final BlockingQueue<FigReloadedEvent> reloads = new LinkedBlockingQueue<>();

    private final ConfigurationReloadModule module = new ConfigurationReloadModule();

    @After
    public void tearDown() {
        // Stops the module and clears both properties, so later tests start without watching or an
        // overlay.
        module.destroy();
        System.clearProperty(FigUtils.PARAM_CONFIG_WATCHED);
        System.clearProperty(FigUtils.PARAM_OVERLAY_CONFIG);
    }

    @Subscribe
    public void reloaded(FigReloadedEvent event) {
        reloads.add(event);
    }

    @Test
    public void changedConfigurationFilesReloadTheFig() throws Exception {
        File overlay = folder.newFolder("conf");
        write(new File(overlay, "figtest.conf"), "title: Overlay");
        System.setProperty(FigUtils.PARAM_CONFIG_WATCHED, "true");
        // The overlay is given as a file URI, and its figtest.conf supplies the title that the
        // first assertion reads.
        System.setProperty(FigUtils.PARAM_OVERLAY_CONFIG, "file://" + overlay.getAbsolutePath());

        EventBus eventBus = new EventBus();
        eventBus.register(this);
        // The bus must be set before afterInjectorInitialised, so that the reload events reach
        // this test.
        module.setEventBus(eventBus);
        Fig fig = Fig.getInstance(FigUtils.getApplicationLoader());
        Injector injector = Guice.createInjector(module, binder -> binder.bind(Fig.class).toInstance(fig));
        // Called by hand, in place of the program's start, once the injector is built.
        module.afterInjectorInitialised(injector);
        assertEquals("Overlay", fig.get("figtest").value("title").as_string());

        write(new File(overlay, "figtest.conf"), "title: Changed");
        awaitReload(fig, () -> "Changed".equals(fig.get("figtest").value("title").as_string()));

        // A folder added later is watched as well.
        File later = new File(overlay, "figtest/later");
        later.mkdirs();
        // Creating the folder triggers at least one reload, which is consumed here before anything
        // is written into it.
        awaitReload(fig, () -> true);
        write(new File(later, "deep.conf"), "depth: 9");
        // The null check comes first, since the node is absent until a reload has read deep.conf.
        awaitReload(fig, () -> fig.get("figtest", "later", "deep") != null
                && "9".equals(fig.get("figtest", "later", "deep").value("depth").as_string()));
        assertEquals(9, fig.get("figtest", "later", "deep").value("depth").as_int());
        // The figtest/inner/deep value from the base configuration survives the overlay reloads.
        assertEquals(3, fig.get("figtest", "inner", "deep").value("depth").as_int());
    }

    /**
     * Takes events until the condition holds, since one change may cause several reloads. Each
     * event must carry the same Fig, and 30 seconds in total without the condition holding fails
     * the test.
     */
    private void awaitReload(Fig fig, BooleanSupplier reloaded) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        FigReloadedEvent event;
        do {
            // Once the deadline has passed the timeout is zero or negative, so poll returns only
            // an event that is already queued.
            event = reloads.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
            if (event == null) {
                throw new AssertionError("The configuration was not reloaded");
            }
            assertSame(fig, event.getFig());
        } while (!reloaded.getAsBoolean());
    }

    private static void write(File file, String text) throws Exception {
        // ISO_8859_1 writes this ASCII text byte for byte.
        Files.write(file.toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
    }
}
