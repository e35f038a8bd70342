/*
 * Holds a name and a value that are set once in the constructor and never change; either may be
 * null.
 */
package renretia.ui.jsp.util.http;

/**
 * A name and its value, e.g. a cookie or a header of a request.
 */
public class NameValuePair {

    private final String name;
    private final String value;

    public NameValuePair(final String name, final String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
