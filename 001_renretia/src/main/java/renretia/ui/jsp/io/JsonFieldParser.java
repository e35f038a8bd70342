/*
 * Makes the JSON parser store each non-null value as a Field keyed by its full path, optionally
 * converted by StringUtils.parse first; null values stay null.
 */
package renretia.ui.jsp.io;

import renretia.io.JsonParser;
import renretia.model.Field;
import renretia.model.Value;
import renretia.util.StringUtils;

/**
 * Extension to allow the JSON to be parsed as a RenreTia Field
 *
 */
public class JsonFieldParser extends JsonParser {

    /**
     * True unless the boolean constructor is used; the separator constructor always keeps parsing
     * on.
     */
    private boolean parse = true;

    public JsonFieldParser() {
        super();
    }

    public JsonFieldParser(String separator) {
        super(separator);
    }

    /**
     * Runs the parent's no-argument constructor implicitly, the same one the first constructor
     * calls.
     */
    public JsonFieldParser(boolean parse) {
        this.parse = parse;
    }

    /**
     * Override to insert RenreTia fields in the data map.
     *
     * @param path  the full path of the object
     * @param name  the name of the object
     * @param value the data
     * @return the value wrapped in a Field, or null if the value is null
     */
    @Override
    protected Object wrap(final String path, final String name, final Object value) {
        if (value != null) {
            if (parse) {
                // The name argument is not used; the Field is identified by its path alone.
                return new Field(path, new Value(StringUtils.parse(value)));
            } else {
                return new Field(path, new Value(value));
            }
        } else {
            return value;
        }
    }

}
