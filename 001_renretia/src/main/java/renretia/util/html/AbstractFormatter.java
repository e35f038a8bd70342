/*
 * Chooses how a value is formatted from the runtime type of its actual object, so subclasses only
 * implement the date and number formatting.
 */
package renretia.util.html;

import java.util.Date;

import renretia.model.Value;

/**
 * Dispatches {@link #format(Value, String)} on the type of the actual value. Subclasses do the
 * formatting itself.
 */
public abstract class AbstractFormatter implements Formatter {

    /**
     * With a format, a Date actual goes through formatDate and a Number actual through
     * formatNumber. Any other value, or no format, gives the display. The value is not changed.
     */
    @Override
    public String format(Value value, String format) {

        Object actual = value.getActual();

        // A null format skips the type checks, so even a Date or Number gives its display.
        if (format != null) {

            if (actual instanceof Date) {
                return formatDate((Date) actual, format);
            }

            if (actual instanceof Number) {
                return formatNumber((Number) actual, format);
            }
        }

        // Also reached for a Date or Number subclass never matched, e.g. a String actual with a
        // format.
        return value.getDisplay();
    }

}
