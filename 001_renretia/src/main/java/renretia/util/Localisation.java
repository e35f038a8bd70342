/*
 * Resolves text through resource bundles, falling back to the key at every step. getBundle turns a
 * missing bundle into null, and the localize methods treat a null bundle or an absent entry as no
 * translation. By default bundles load through UTF8Control, which reads .properties files as UTF-8
 * and, when the bundle cache reloads, rereads them past the URL cache. getOrientation gives the
 * text direction from the locale's language alone.
 */
package renretia.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.model.Value;

/**
 * Looks up text in resource bundles. Text without an entry in the bundle, and any text when the
 * bundle is missing, is returned unchanged, so the keys double as the default text.
 */
public class Localisation {

    private static final Logger logger = LoggerFactory.getLogger(Localisation.class);

    /**
     * Languages written from right to left.
     */
    private static final Collection<String> RIGHT_TO_LEFT_LANGUAGES =
            new HashSet<>(Arrays.asList("ar", "dv", "fa", "he", "iw", "ps", "ur", "yi", "ji"));

    /**
     * The direction text runs in.
     */
    public enum Orientation {
        LTR,
        RTL
    }

    /**
     * @return the bundle, read as UTF-8, or null when the name is null or no such bundle exists
     */
    public static ResourceBundle getBundle(String bundleName, Locale locale) {
        // Creates a new UTF8Control for each call.
        return getBundle(bundleName, locale, new UTF8Control());
    }

    /**
     * @return the bundle loaded through the control, or null when the name is null or no such
     *         bundle exists
     */
    public static ResourceBundle getBundle(String bundleName, Locale locale, ResourceBundle.Control control) {

        if (bundleName == null) {
            return null;
        }

        try {
            return ResourceBundle.getBundle(bundleName, locale, control);
        } catch (MissingResourceException e) {
            // The missing bundle is logged and turned into null, so callers fall back to the keys.
            logger.warn("Resource bundle {} not found for locale {}", bundleName, locale);
            return null;
        }
    }

    /**
     * @return the bundle's text for the key, or the key itself when the bundle or key is null or the
     *         bundle has no such entry
     */
    public static String localize(ResourceBundle bundle, String key) {

        // containsKey also searches parent bundles, and checking it first avoids the
        // MissingResourceException that getString throws for a missing key.
        if (bundle != null && key != null && bundle.containsKey(key)) {
            return bundle.getString(key);
        }

        return key;
    }

    /**
     * Replaces the value's display with the bundle's text for it, when the bundle has an entry for
     * the display. Otherwise the value is left as it is.
     *
     * @return the same value
     */
    public static Value localize(ResourceBundle bundle, Value value) {

        if (bundle != null && value != null) {

            String display = value.getDisplay();

            // The display text itself is the key, and the value is changed in place. For example,
            // a display "Yes" with an entry Yes=Ja becomes "Ja".
            if (display != null && bundle.containsKey(display)) {
                value.setDisplay(bundle.getString(display));
            }
        }

        return value;
    }

    /**
     * @return the text for the key in the named bundle, or the key itself if there is none
     */
    public static String get(String bundleName, Locale locale, String key, ResourceBundle.Control control) {
        return localize(getBundle(bundleName, locale, control), key);
    }

    /**
     * @return RTL for languages written from right to left (e.g. Arabic, Hebrew), otherwise LTR
     */
    public static Orientation getOrientation(Locale locale) {

        // Only the language is read, so "ar_EG" and "ar" both give RTL. A null locale gives LTR.
        if (locale != null && RIGHT_TO_LEFT_LANGUAGES.contains(locale.getLanguage())) {
            return Orientation.RTL;
        }

        return Orientation.LTR;
    }

    /**
     * Reads .properties bundles as UTF-8 rather than ISO-8859-1. When the bundle cache asks for a
     * reload (after the time to live), the file is read again, bypassing the URL cache. Other
     * formats are loaded as usual.
     */
    public static class UTF8Control extends ResourceBundle.Control {

        @Override
        public ResourceBundle newBundle(String baseName, Locale locale, String format, ClassLoader loader, boolean reload)
                throws IllegalAccessException, InstantiationException, IOException {

            // Class-based bundles ("java.class") go through the default loading.
            if (!"java.properties".equals(format)) {
                return super.newBundle(baseName, locale, format, loader, reload);
            }

            // For example, base name "messages" and locale de give "messages_de.properties";
            // toResourceName turns dots in the name into slashes.
            String resourceName = toResourceName(toBundleName(baseName, locale), "properties");
            InputStream stream = null;

            if (reload) {
                // On reload, a missing resource leaves the stream null, which gives null below.
                URL url = loader.getResource(resourceName);
                if (url != null) {
                    URLConnection connection = url.openConnection();
                    // Turning off the URL cache makes a reload read the current file rather than a
                    // cached copy, e.g. from a jar that is already open.
                    connection.setUseCaches(false);
                    stream = connection.getInputStream();
                }
            } else {
                stream = loader.getResourceAsStream(resourceName);
            }

            if (stream == null) {
                // Null tells ResourceBundle that this candidate locale has no bundle, so it tries
                // the next candidate.
                return null;
            }

            // The reader decodes UTF-8, and PropertyResourceBundle reads the resulting characters.
            // Try-with-resources closes the reader and the stream beneath it.
            try (Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
                return new PropertyResourceBundle(reader);
            }
        }
    }

}
