/*
 * Module loader and root of the module tree. Its configure discovers modules through
 * ServiceLoader, then prepares and installs each in priority order, registers each with the
 * application, and subscribes the loader itself to the bus. When InjectorReady is posted, it
 * unsubscribes and passes the injector to every module's afterInjectorInitialised. The modules
 * list is the state that links these two phases.
 */
package renretia;

import com.google.common.eventbus.Subscribe;
import com.google.inject.Injector;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.ServiceLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.event.EventBusContext;
import renretia.event.InjectorReady;
import renretia.fig.Fig;
import renretia.util.FigUtils;

/**
 * Start
 *
 * @description The module loader. It finds the modules that the jars on the class path list in
 * META-INF/services/renretia.RenreTiaModule, orders them by priority (a lower order number first),
 * hands each the shared event bus, the configuration and the servlet context, fills their
 * configured fields and installs them. Once the injector is ready, each module is told so.
 */
public class Start extends AbstractRenreTiaModule {

    private static final Logger logger = LoggerFactory.getLogger(Start.class);

    private final List<RenreTiaModule> modules = new ArrayList<RenreTiaModule>();

    public Start() {
        super(Priority.HIGHEST);
        // The bus is fetched here, before configure runs, because configure hands it to every
        // module and registers this loader on it.
        setEventBus(EventBusContext.getInstance());
    }

    @Override
    protected void configure() {
        Fig fig = Fig.getInstance(FigUtils.getApplicationLoader());
        // Cleared so that a second configure call does not hold each module twice.
        modules.clear();
        modules.addAll(loadModules());
        for (RenreTiaModule module : modules) {
            module.setEventBus(eventBus);
            module.setConfig(fig);
            module.setServletContext(servletContext);
            // The setters run before fig.configure and install, because install runs the module's
            // own configure, which reads the fields they set.
            fig.configure(module);
            install(module);
            RenreTiaApplication.getInstance().addModule(module);
            logger.info("Loaded module {} ({})", module.getClass().getName(), module.getPriority());
        }
        eventBus.register(this);
    }

    /**
     * Finds the modules listed by the jars on the class path, in priority order. Modules of the
     * same priority keep the order in which they were found.
     */
    protected List<RenreTiaModule> loadModules() {
        List<RenreTiaModule> found = new ArrayList<RenreTiaModule>();
        for (RenreTiaModule module : ServiceLoader.load(RenreTiaModule.class)) {
            found.add(module);
        }
        found.sort(Comparator.comparingInt(module -> module.getPriority().getOrder()));
        return found;
    }

    /**
     * Tells every loaded module that the injector is ready, once.
     */
    @Subscribe
    public void injectorReady(InjectorReady event) {
        // Unregistering first turns any later InjectorReady post into a no-op for this loader,
        // which is what keeps the notice to a single round.
        eventBus.unregister(this);
        injectorReady(event.getInjector());
    }

    protected void injectorReady(Injector injector) {
        for (RenreTiaModule module : modules) {
            try {
                module.afterInjectorInitialised(injector);
            } catch (RuntimeException ex) {
                logger.error("Module {} failed after the injector was initialised", module.getClass().getSimpleName(), ex);
            }
        }
    }
}
