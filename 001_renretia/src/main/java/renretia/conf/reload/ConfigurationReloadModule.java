/*
 * Watches the configuration files for changes when watching is enabled, and registers a subscriber
 * that reacts to change events. During configure, a watcher is built on the module's event bus and
 * given the application config. It also gets the profile config if that is non-empty, and the
 * overlay config if its file exists, and is then started. An IOException is only logged, so
 * startup continues without watching. After injection, a subscriber chosen by application mode
 * gets the injected Fig, and destroy stops any watcher that was created.
 */
package renretia.conf.reload;

import com.google.inject.Injector;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.AbstractRenreTiaModule;
import renretia.RenreTiaApplication;
import renretia.RenreTiaModule;
import renretia.conf.event.ConfigurationChangedSubscriber;
import renretia.conf.event.LocalDevelopmentConfigurationChangedSubscriber;
import renretia.fig.Fig;
import renretia.util.FigUtils;

/**
 * Sets up the {@link ConfigurationWatcher} and owns it.
 *
 */
public class ConfigurationReloadModule extends AbstractRenreTiaModule {

    private static final Logger logger = LoggerFactory.getLogger(ConfigurationReloadModule.class);

    /**
     * Stays null when watching is disabled or the watcher constructor throws, which is why destroy
     * checks for null.
     */
    private ConfigurationWatcher configWatcher;

    public ConfigurationReloadModule() {
    	super(RenreTiaModule.Priority.LOWEST);
    }

    @Override
    protected void configure() {

        if (FigUtils.isConfigWatched()) {
            watchForConfigChanges();
        }
    }

    private void watchForConfigChanges() {
        // Setup watcher
        try {
            logger.debug("Registering application configuration with configuration watcher ...");

            configWatcher = new ConfigurationWatcher(eventBus);
            configWatcher.registerConfig(FigUtils.getApplicationConfig());

            String profileConf = FigUtils.getProfileConfig();
            // A null or empty profile means there is no profile file, so nothing extra is
            // registered.
            if (profileConf != null && !profileConf.isEmpty()) {
                configWatcher.registerConfig(profileConf);
            }

            if (figOverlayExists()) {
                logger.debug("Registering overlay configuration with configuration watcher ...");
                configWatcher.registerConfig(FigUtils.getOverlayConfig());
            }

            configWatcher.start();

            logger.info("Configuration Reload Module loaded!");
        } catch (IOException ex) {
            logger.error("Unable to watch configuration changes", ex);
        }
    }

    private boolean figOverlayExists() {
        return FigUtils.getOverlayConfig() != null &&
                Files.exists(Paths.get(FigUtils.getOverlayConfig().startsWith("file://") ?
                        FigUtils.getOverlayConfig().substring("file://".length()) : FigUtils.getOverlayConfig()));
    }

    @Override
    public void afterInjectorInitialised(Injector injector) {
        Fig fig = injector.getInstance(Fig.class);

        // This runs even when watching is disabled, so a subscriber is always registered on the
        // bus.
        if (RenreTiaApplication.getMode() == RenreTiaApplication.Mode.DEVELOPMENT) {
            eventBus.register(new LocalDevelopmentConfigurationChangedSubscriber(eventBus, fig));
        } else {
            eventBus.register(new ConfigurationChangedSubscriber(eventBus, fig));
        }
    }

    @Override
    public void destroy() {
        if (configWatcher != null) {
            configWatcher.destroy();
        }
    }
}
