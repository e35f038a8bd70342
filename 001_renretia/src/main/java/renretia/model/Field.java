/*
 * Stores a field's values as a list whose first entry acts as the single value. getValue reads
 * that entry, setValue replaces the whole list with one value, and addValue appends. The
 * multi-valued flag and the text are derived from the list. The single-value getters are left out
 * of JSON and XML, so only the name and the list are written.
 */
package renretia.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlTransient;

/**
 * A named field of a result, holding one or more values. It is written out as its name and its
 * list of values.
 */
public class Field<T> implements Serializable {

    private String name;
    private List<Value<T>> values = new ArrayList<Value<T>>();

    public Field() {
    }

    public Field(String name) {
        this.name = name;
    }

    public Field(String name, T value) {
        this(name);
        // A null value is still wrapped, giving one Value that holds null.
        setValue(value);
    }

    @SafeVarargs
    public Field(String name, T... values) {
        this(name);
        for (T value : values) {
            // Each value is wrapped in its own Value, so null entries become Values holding null.
            this.values.add(new Value<T>(value));
        }
    }

    public Field(String name, Value<T> value) {
        this(name);
        setValue(value);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return the first value, or null when the field has none
     */
    @JsonIgnore
    @XmlTransient
    public Value<T> getValue() {
        return values.isEmpty() ? null : values.get(0);
    }

    /**
     * Makes the given value the only one.
     */
    public void setValue(Value<T> value) {
        values.clear();
        // A null Value clears the field, leaving it with no values.
        if (value != null) {
            values.add(value);
        }
    }

    public void setValue(T value) {
        setValue(new Value<T>(value));
    }

    public List<Value<T>> getValues() {
        return values;
    }

    public void setValues(List<Value<T>> values) {
        this.values = values;
    }

    public void addValue(Value<T> value) {
        values.add(value);
    }

    public boolean hasValue() {
        return !values.isEmpty();
    }

    @JsonIgnore
    @XmlTransient
    public boolean isMultiValued() {
        return values.size() > 1;
    }

    /**
     * @return the text of the first value, or "" when there is none
     */
    @Override
    public String toString() {
        // getValue can still be null when the list's first entry is null, hence the second check.
        return hasValue() && getValue() != null ? getValue().toString() : "";
    }
}
