/*
 * Lists the text operations the HTML output uses: formatting values, dates and numbers, shortening
 * counts and text, and making CSS names.
 */
package renretia.util.html;

import java.util.Date;

import renretia.model.Value;

/**
 * Turns values into text for HTML output.
 */
public interface Formatter {

    /**
     * @param value the value
     * @param format a date or number format, or null
     * @return the value's date or number formatted with the format, or else its display
     */
    String format(Value value, String format);

    /**
     * Called by AbstractFormatter.format for a Date actual when a format is given.
     */
    String formatDate(Date date, String format);

    /**
     * @param format "integer" or a number pattern such as "#,##0.###"
     */
    String formatNumber(Number number, String format);

    /**
     * @return a short form of the number, e.g. "1.2k"
     */
    String toRoundedString(long number);

    String limitLength(String s, int length);

    /**
     * @return the text as a name usable as a CSS class
     */
    String formatAsCssName(String name);

}
