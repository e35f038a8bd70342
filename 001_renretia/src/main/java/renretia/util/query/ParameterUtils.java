/*
 * A single static helper that splits name=value text into a KeyValuePair.
 */
package renretia.util.query;

import renretia.util.KeyValuePair;

/**
 * Helpers for parameters written as text.
 */
public class ParameterUtils {

    /**
     * Splits "name=value" at the first "=", so "a=b=c" gives the key "a" and the value "b=c".
     *
     * @return the pair, or null for null or text without "="
     */
    public static KeyValuePair<String, String> parseKeyValue(String text) {
        // Null text counts as text without "=", giving -1 and so null. Text ending in "=" still
        // gives a pair.
        int separator = text != null ? text.indexOf('=') : -1;
        if (separator < 0) {
            return null;
        }
        // Only the first "=" splits, so later ones stay in the value.
        return new KeyValuePair<String, String>(text.substring(0, separator), text.substring(separator + 1));
    }
}
