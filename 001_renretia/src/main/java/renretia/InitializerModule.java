/*
 * Root module of the injector. Installing the loader makes every discovered module's bindings part
 * of it. The bus bound here is the loader's own instance, so injected code and modules post to one
 * bus. Encoder and QueryFactory get fixed implementations, and Fig comes from a provider method.
 */
package renretia;

import com.google.common.eventbus.EventBus;
import com.google.inject.Binder;
import com.google.inject.Module;
import com.google.inject.Provides;

import javax.servlet.ServletContext;

import renretia.fig.Fig;
import renretia.search.QueryFactory;
import renretia.util.ESAPIEncoder;
import renretia.util.Encoder;
import renretia.util.FigUtils;
import renretia.util.QueryFactoryImpl;

/**
 * InitializerModule
 *
 * @description The root of the injector: it installs the module loader and binds the core
 * singletons that no module binds.
 */
public class InitializerModule implements Module {

    private final AbstractRenreTiaModule moduleLoader;

    // The module loader holds the servlet context already.
    public InitializerModule(AbstractRenreTiaModule moduleLoader, ServletContext context) {
        this.moduleLoader = moduleLoader;
    }

    @Override
    public void configure(Binder binder) {
        binder.install(moduleLoader);
        binder.bind(EventBus.class).toInstance(moduleLoader.eventBus);
        binder.bind(Encoder.class).to(ESAPIEncoder.class);
        binder.bind(QueryFactory.class).to(QueryFactoryImpl.class);
    }

    /**
     * The application's configuration, as loaded now (a reload replaces what it holds).
     */
    @Provides
    Fig fig() {
        // Unscoped, so this runs on each injection of Fig and returns the instance Fig.getInstance
        // gives at that moment.
        return Fig.getInstance(FigUtils.getApplicationLoader());
    }
}
