package renretia;

import com.google.common.eventbus.EventBus;
import com.google.inject.Injector;
import com.google.inject.Module;

import javax.servlet.ServletContext;

import renretia.fig.Fig;

/**
 * RenreTiaModule
 *
 * @description Default interface for a RenreTiaModule, a Guice module that is loaded
 * into the application's injector
 */
public interface RenreTiaModule extends Module, Destroyable {

    /**
     * Returns the priority of the module
     */
    public Priority getPriority();

    /**
     * Sets the configuration
     *
     * @param config
     */
    public void setConfig(Fig config);


    /**
     * Sets the event bus
     * @param eventBus
     */
    public void setEventBus(EventBus eventBus);


    /**
     * Sets the servlet context
     *
     */
    public void setServletContext(ServletContext context);


    /**
     * Called once the injector has been created
     */
    public void afterInjectorInitialised(Injector injector);

    /**
     * Priority
     *
     * @description Constants used to assign the priority of a module.  Priorities are
     * stored as integers so they can be ordered
     */
    public enum Priority {

        /**
         * A lower order number means a higher priority: HIGHEST is 0 and LOWEST is 1000.
         */
        HIGHEST (0),

        HIGH (10),

        MEDIUM (100),

        LOWEST (1000);

        /**
         * The constructor always overwrites this initial value.
         */
        private int order = 1000;

        Priority(int order) {
            this.order = order;
        }

        public int getOrder() {
            return this.order;
        }
    }

}
