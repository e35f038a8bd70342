/*
 * Immutable holder of one key's text with typed readers; the numeric readers trim before parsing
 * and may throw, the boolean reader never throws.
 */
package renretia.fig;

/**
 * One configuration value: the key it was read under and its text. A key that is not
 * configured reads as an empty value, so as_string() gives "" and as_boolean() false.
 */
public class Value {

    private final String label;

    private final String value;

    public Value(String label, String value) {
        this.label = label;
        // Null is stored as empty text, so the readers never see null.
        this.value = value != null ? value : "";
    }

    /**
     * The key the value was configured under.
     */
    public String label() {
        return label;
    }

    public String as_string() {
        return value;
    }

    /**
     * True only for "true", ignoring case and surrounding white space.
     */
    public boolean as_boolean() {
        return Boolean.parseBoolean(value.trim());
    }

    /**
     * @throws NumberFormatException when the value is not a whole number
     */
    public int as_int() {
        // " 42 " gives 42; empty text or "4.2" throws NumberFormatException.
        return Integer.parseInt(value.trim());
    }

    /**
     * @throws NumberFormatException when the value is not a whole number
     */
    public long as_long() {
        return Long.parseLong(value.trim());
    }

    @Override
    public String toString() {
        return value;
    }
}
