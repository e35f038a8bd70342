package renretia.conf;

import com.google.common.eventbus.Subscribe;
import com.google.inject.Injector;
import com.google.inject.multibindings.OptionalBinder;

import java.lang.reflect.Constructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.AbstractRenreTiaModule;
import renretia.RenreTiaModule;
import renretia.event.InjectorReady;
import renretia.search.service.ConfiguredQuerySuggestionServiceProvider;

public class ConfigurationProviderModule extends AbstractRenreTiaModule {

    private static final Logger logger = LoggerFactory.getLogger(ConfigurationProviderModule.class);

    public ConfigurationProviderModule() {
        super(RenreTiaModule.Priority.HIGHEST);
    }

    @Override
    protected void configure() {
        logger.info("Binding RenreTia Platform configurations...");
        // The optional binder defaults to the class itself, so another module can override this
        // binding with setBinding. The default is built from the class's constructor: linking it
        // to the class would point the optional binding back at itself.
        OptionalBinder.newOptionalBinder(binder(), ConfiguredPlatformProvider.class).setDefault().toConstructor((Constructor<ConfiguredPlatformProvider>) ConfiguredPlatformProvider.class.getConstructors()[0]);

        // Registration waits for InjectorReady because the provider instance can only be obtained
        // once the injector exists. Registering them lets them receive events posted on this bus.
        eventBus.register(new Object() {
            @Subscribe
            public void injectorReady(InjectorReady event) {
                Injector injector = event.getInjector();
                ConfigurationProviderModule.this.eventBus.register(injector.getInstance(ConfiguredPlatformProvider.class));
                ConfigurationProviderModule.this.eventBus.register(injector.getInstance(ConfiguredQuerySuggestionServiceProvider.class));
            }
        });
        logger.info("Done binding RenreTia Platform configurations!");
    }

}
