/*
 * Makes the XML parser store each non-null value as a Field keyed by its full path, optionally
 * converted by StringUtils.parse before wrapping; null values pass through unchanged.
 */
package renretia.ui.jsp.io;

import renretia.io.XMLParser;
import renretia.model.Field;
import renretia.model.Value;
import renretia.util.StringUtils;

/**
 * Parser which converts an XML input to a tree data structure
 *
 */
public class XMLFieldParser extends XMLParser {

    /**
     * True unless the boolean constructor turns it off; the default constructor keeps it on.
     */
    private boolean parse = true;

    public XMLFieldParser() {
        super();
    }

    public XMLFieldParser(boolean parse) {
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
                // The name argument is ignored; only the path identifies the Field.
                return new Field(path, new Value(StringUtils.parse(value)));
            } else {
                return new Field(path, new Value(value));
            }
        } else {
            return value;
        }
    }

}
