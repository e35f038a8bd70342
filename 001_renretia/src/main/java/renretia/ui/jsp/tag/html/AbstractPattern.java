/*
 * Base for HTML-writing helpers. It adds an empty-string test, a formatter, and text output that
 * is passed through HTMLCleaner.clean unless escaping is turned off.
 */
package renretia.ui.jsp.tag.html;

import java.io.IOException;
import java.io.Writer;
import java.util.Locale;

import renretia.html.HtmlCapabilityImpl;
import renretia.html.Text;
import renretia.util.DateUtils;
import renretia.util.FormatterImpl;
import renretia.util.html.Formatter;
import renretia.util.html.HTMLCleaner;

public class AbstractPattern extends HtmlCapabilityImpl {

    /**
     * @param writer the writer
     */
    public AbstractPattern(final Writer writer, final Class context) {

        super(writer, context);
    }

    /**
     * @param s the string
     * @return true if the string is empty
     */
    protected boolean isEmpty(final String s) {

        return s == null || s.isEmpty();
    }

    public Formatter getFormatter() {

        // A new formatter is built on each call, using the JVM default locale, not the request's
        // locale.
        return new FormatterImpl(Locale.getDefault(), new DateUtils());
    }

    public Text text(String text) throws IOException {

        // Escaping is the default, so the one-argument form always writes cleaned text.
        return text(text, true);
    }

    public Text text(String text, boolean escape) throws IOException {

        if (escape) {

            return super.text(HTMLCleaner.clean(text, "em"));

        } else {

            // With escaping off, the string reaches the writer unchanged.
            return super.text(text);
        }
    }
}
