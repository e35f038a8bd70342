/*
 * Names the configuration locations, from fixed defaults and system properties, and builds the
 * loader over them. System properties are read on every call, so a value set after start-up
 * affects later calls. An unset or empty location is skipped.
 */
package renretia.util;

import java.util.ArrayList;
import java.util.List;

import renretia.fig.loader.Loader;
import renretia.fig.loader.MergedPropertiesLoader;
import renretia.fig.loader.PropertiesLoader;

/**
 * Where the application's configuration is read from. The application configuration is the
 * "conf" folder on the class path. A profile and an overlay configuration (locations as for
 * {@link renretia.fig.util.FileUtils#getResourceAsFile(String)}) may be named with the system
 * properties below; their values replace the application's.
 */
public class FigUtils {

    public static final String APPLICATION_CONFIG = "conf";

    /**
     * System property naming the profile configuration location.
     */
    public static final String PARAM_PROFILE_CONFIG = "renretia.config.profile";

    /**
     * System property naming the overlay configuration location, e.g. "file:///etc/app/conf".
     */
    public static final String PARAM_OVERLAY_CONFIG = "renretia.config.overlay";

    /**
     * System property; "true" has configuration changes watched and reloaded.
     */
    public static final String PARAM_CONFIG_WATCHED = "renretia.config.watch";

    /**
     * The application configuration's loader, merged with the profile and overlay configurations
     * when these are named.
     */
    public static Loader getApplicationLoader() {
        // The application configuration is always loaded, whether or not other locations are
        // named.
        PropertiesLoader applicationLoader = new PropertiesLoader(getApplicationConfig());
        List<PropertiesLoader> loaders = new ArrayList<>();
        // The profile goes before the overlay in the array passed to the merged loader.
        for (String location : new String[]{getProfileConfig(), getOverlayConfig()}) {
            // An empty value counts as unset, so -Drenretia.config.profile= with nothing after it
            // leaves the profile out.
            if (location != null && !location.isEmpty()) {
                loaders.add(new PropertiesLoader(location));
            }
        }
        // With neither location named, the plain loader is returned rather than a merge with
        // nothing.
        return loaders.isEmpty() ? applicationLoader : new MergedPropertiesLoader(applicationLoader, loaders.toArray(new PropertiesLoader[0]));
    }

    public static String getApplicationConfig() {
        return APPLICATION_CONFIG;
    }

    public static String getProfileConfig() {
        return System.getProperty(PARAM_PROFILE_CONFIG);
    }

    public static String getOverlayConfig() {
        return System.getProperty(PARAM_OVERLAY_CONFIG);
    }

    public static boolean isConfigWatched() {
        // Boolean.parseBoolean accepts "true" in any letter case. An unset property or any other
        // value gives false.
        return Boolean.parseBoolean(System.getProperty(PARAM_CONFIG_WATCHED));
    }
}
