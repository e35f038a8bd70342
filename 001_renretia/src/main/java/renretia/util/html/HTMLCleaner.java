/*
 * Strips markup from HTML with Jsoup: the one-argument form drops every tag, the varargs form
 * keeps only the named tags plus a class attribute on em, and null input returns null.
 */
package renretia.util.html;

import org.jsoup.Jsoup;
import org.jsoup.safety.Whitelist;

public class HTMLCleaner {

    public static String clean(final String unsafeHTML) {
        return unsafeHTML != null ? Jsoup.clean(unsafeHTML, Whitelist.none()) : null;
    }

    public static String clean(final String unsafeHTML, final String... whitelist) {
        if (unsafeHTML == null) {
            return null;
        }
        return Jsoup.clean(
                unsafeHTML,
                Whitelist.none().addTags(whitelist).addAttributes("em", "class"));
    }

}
