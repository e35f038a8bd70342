/*
 * Describes one HTML attribute as a name and a value; callers set the value once and only read it
 * afterwards. The nested Class collects class names in order and builds its value from them each
 * time it is read. Title only fixes the name.
 */
package renretia.html.attr;

import java.util.ArrayList;
import java.util.List;

/**
 * An attribute of an element. A null value leaves the attribute out, while an empty value is
 * written as name="" (e.g. checked). Values are written as given, without escaping.
 */
public class Attribute {

    private final String name;

    private final String value;

    public Attribute(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    /**
     * The class attribute. Null and blank names are dropped, and all the classes given to one
     * element are merged into a single class attribute, which is left out when no name remains.
     */
    public static class Class extends Attribute {

        /**
         * Holds the trimmed names in the order they were added; duplicates are kept.
         */
        private final List<String> names = new ArrayList<String>();

        public Class(String... names) {
            // The stored value stays null because getValue is overridden to build the value from
            // names on every call.
            super("class", null);
            add(names);
        }

        public Class add(String... names) {
            if (names != null) {
                for (String name : names) {
                    // A name that is only spaces is dropped, so add(" ", null, " big ") keeps just
                    // "big".
                    if (name != null && name.trim().length() > 0) {
                        this.names.add(name.trim());
                    }
                }
            }
            return this;
        }

        public List<String> getNames() {
            return names;
        }

        /**
         * @return the names joined with spaces, or null when there is none
         */
        @Override
        public String getValue() {
            // For example, names ["row", "big"] give "row big"; an empty list gives null, so the
            // attribute is left out.
            return names.isEmpty() ? null : String.join(" ", names);
        }
    }

    /**
     * The title attribute, e.g. the tooltip of a link.
     */
    public static class Title extends Attribute {

        public Title(String value) {
            super("title", value);
        }
    }
}
