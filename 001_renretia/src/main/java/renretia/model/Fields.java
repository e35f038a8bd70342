/*
 * Parses a comma-separated field list into trimmed names, dropping blanks and "*".
 */
package renretia.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The field names a query asks for, from a comma-separated list. An empty list or "*" asks for
 * every field.
 */
public class Fields {

    private final List<String> names = new ArrayList<String>();

    public Fields(String commaSeparatedNames) {
        if (commaSeparatedNames != null) {
            for (String name : commaSeparatedNames.split(",")) {
                // For example, " a, ,*,b " gives [a, b]. Duplicates are kept, and a list of only
                // "*" leaves hasFields false.
                if (!name.trim().isEmpty() && !name.trim().equals("*")) {
                    names.add(name.trim());
                }
            }
        }
    }

    public boolean hasFields() {
        return !names.isEmpty();
    }

    public String[] getFieldsAsArray() {
        return names.toArray(new String[names.size()]);
    }
}
