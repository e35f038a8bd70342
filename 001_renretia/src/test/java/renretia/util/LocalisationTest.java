/*
 * Checks Localisation: lookups in a bundle read as UTF-8, falling back to the key when the entry
 * or bundle is missing, and localize, which sets a Value's display from the bundle.
 */
package renretia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Locale;

import org.junit.Test;

import renretia.model.Value;

public class LocalisationTest {

    private static final String BUNDLE = "renretia.util.localisation-test";

    @Test
    public void bundlesAreReadAsUtf8AndUnknownTextIsKept() {

        Locale locale = Locale.ENGLISH;

        // UTF8Control reads the properties file as UTF-8, so the accented letter and the check
        // mark come through intact.
        assertEquals("Catégorie ✓", Localisation.get(BUNDLE, locale, "category", new Localisation.UTF8Control()));
        // A key that is not in the bundle is returned unchanged.
        assertEquals("no entry", Localisation.get(BUNDLE, locale, "no entry", new Localisation.UTF8Control()));
        // A bundle that cannot be found also gives back the key rather than failing.
        assertEquals("category", Localisation.get("renretia.util.no-such-bundle", locale, "category", new Localisation.UTF8Control()));

        Value<String> known = new Value<>("category");
        Value<String> unknown = new Value<>("other");
        // localize looks up the value's actual text; on a hit it sets only the display, and on a
        // miss it leaves the value untouched.
        Localisation.localize(Localisation.getBundle(BUNDLE, locale), known);
        Localisation.localize(Localisation.getBundle(BUNDLE, locale), unknown);

        assertEquals("Catégorie ✓", known.getDisplay());
        assertEquals("category", known.getActual());
        assertFalse(unknown.hasDisplay());
    }

}
