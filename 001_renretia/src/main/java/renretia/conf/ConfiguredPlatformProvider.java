/*
 * Singleton provider that adds nothing to AbstractConfigurationProvider except fixing Platform as
 * the type it hands out.
 */
package renretia.conf;

import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.Singleton;

import renretia.fig.Fig;
import renretia.platform.Platform;

/**
 * Hands out configured platforms. The configuration node named by the id, e.g. "platforms.solr"
 * for conf/platforms/solr.conf, names the platform's binding annotation in its "name" key
 * (e.g. renretia.search.solr.Solr); every value of the node is set on the platform as a
 * parameter.
 */
@Singleton
public class ConfiguredPlatformProvider extends AbstractConfigurationProvider<Platform> {

    @Inject
    public ConfiguredPlatformProvider(Injector injector, Fig fig) {
        // Guice supplies the injector and the Fig; both go to the base class along with
        // Platform.class and the flag true.
        super(injector, fig, Platform.class, true);
    }

}
