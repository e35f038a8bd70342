/*
 * Base for modules that the loader fills before installing them. It keeps a fixed priority used
 * for ordering, plus the event bus, configuration and servlet context that the setters store for
 * subclasses to read in their configure(). Both lifecycle hooks do nothing here, so a subclass
 * overrides only the ones it needs.
 */
package renretia;

import com.google.common.eventbus.EventBus;
import com.google.inject.AbstractModule;
import com.google.inject.Injector;

import javax.servlet.ServletContext;

import renretia.fig.Fig;

/**
 * AbstractRenreTiaModule
 *
 * @description Base class of the modules loaded into the application's injector. The module
 * loader hands each module the shared event bus, the configuration and the servlet context before
 * the module is installed.
 */
public abstract class AbstractRenreTiaModule extends AbstractModule implements RenreTiaModule {

    /**
     * Modules that do not name a priority sit between the HIGH and the LOWEST ones.
     */
    private final Priority priority;

    /**
     * Null until setEventBus runs; the loader calls the setters before installing a module, so
     * configure() can rely on these fields.
     */
    protected EventBus eventBus;

    protected Fig config;

    protected ServletContext servletContext;

    public AbstractRenreTiaModule() {
        this(Priority.MEDIUM);
    }

    /**
     * Final, so a module's place in the load order never changes after construction.
     */
    public AbstractRenreTiaModule(Priority priority) {
        this.priority = priority;
    }

    @Override
    public Priority getPriority() {
        return priority;
    }

    @Override
    public void setConfig(Fig config) {
        this.config = config;
    }

    @Override
    public void setEventBus(EventBus eventBus) {
        this.eventBus = eventBus;
    }

    @Override
    public void setServletContext(ServletContext context) {
        this.servletContext = context;
    }

    /**
     * Does nothing unless a module needs the injector once it is built.
     */
    @Override
    public void afterInjectorInitialised(Injector injector) {
    }

    /**
     * Does nothing unless a module holds resources.
     */
    @Override
    public void destroy() {
    }
}
