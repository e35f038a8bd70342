/*
 * Installs a Cachalot cache module configured from the classpath resource /cachalot.xml, and on
 * teardown shuts down that module's cache manager and then the platform cache provider's managers.
 */
package renretia.cache;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.AbstractRenreTiaModule;
import renretia.RenreTiaApplication;
import renretia.cachalot.CachalotModule;
import renretia.cache.platform.PlatformCacheProvider;

public class CacheModule extends AbstractRenreTiaModule {

    private static final Logger logger = LoggerFactory.getLogger(CacheModule.class);

    private CachalotModule cachalotModule;

    @Override
    protected void configure() {
        cachalotModule = new CachalotModule(getClass().getResource("/cachalot.xml"));

        install(cachalotModule);

        logger.info("Cache Module loaded!");
    }

    @Override
    public void destroy() {
        // The field stays null until configure runs, so calling destroy first skips only the
        // Cachalot shutdown.
        if (cachalotModule != null && cachalotModule.getCacheManager() != null) {
            logger.debug("Shutting down Cachalot cache manager");
            cachalotModule.getCacheManager().shutdown();
        }

        // The provider is fetched from the application injector at shutdown; a null result skips
        // this step.
        final PlatformCacheProvider provider = RenreTiaApplication.getInstance().getInjector().getInstance(PlatformCacheProvider.class);

        if (provider != null) {
            provider.shutdownCacheManagers();
        }
    }

}
