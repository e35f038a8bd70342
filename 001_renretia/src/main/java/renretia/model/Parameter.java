/*
 * Holds a parameter's name and an ordered, growable list of values, with the first value serving
 * as the single value. Equality and hashing both work on the name plus each value turned into
 * text, so the two stay consistent with each other.
 */
package renretia.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A named parameter holding any number of values. A parameter created with just a name has no
 * value, and a null value is not stored.
 * <p/>
 * Parameters are equal when their names and the texts of their values are equal, so a value read
 * back from a URL as "false" equals the Boolean false.
 */
public class Parameter<T> implements Serializable {

    private String name;
    /**
     * Returned as is by getValues, so callers such as Parameters.addParameterValue append to it
     * directly.
     */
    private List<T> values = new ArrayList<T>();

    public Parameter(String name) {
        this.name = name;
    }

    public Parameter(String name, T value) {
        this(name);
        if (value != null) {
            values.add(value);
        }
    }

    public String getName() {
        return name;
    }

    /**
     * @return the first value, or null when there is none
     */
    public T getValue() {
        return values.isEmpty() ? null : values.get(0);
    }

    public List<T> getValues() {
        return values;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Parameter)) {
            return false;
        }
        Parameter that = (Parameter) o;
        // Casting to the raw type lets a Parameter of any value type match, and a null name equals
        // only a null name.
        return (name != null ? name.equals(that.name) : that.name == null) && texts().equals(that.texts());
    }

    @Override
    public int hashCode() {
        return 31 * (name != null ? name.hashCode() : 0) + texts().hashCode();
    }

    /**
     * String.valueOf turns each value into text, e.g. the Integer 5 and the String "5" both give
     * "5", so parameters holding them are equal.
     */
    private List<String> texts() {
        List<String> texts = new ArrayList<String>(values.size());
        for (T value : values) {
            texts.add(String.valueOf(value));
        }
        return texts;
    }

    @Override
    public String toString() {
        return name + "=" + values;
    }
}
