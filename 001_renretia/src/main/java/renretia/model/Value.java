/*
 * Pairs a typed actual value with an optional display text; display, equality, hashing and
 * toString all fall back to the actual value's text through getActualAsString.
 */
package renretia.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlTransient;

/**
 * An actual value with an optional display text. Without a display the actual value's text is
 * displayed.
 * <p/>
 * Two values are equal when their actual values have the same text, so the String "5" equals
 * the Long 5 and the display takes no part.
 */
public class Value<T> implements Serializable {

    private T actual;
    private String display;

    public Value() {
    }

    public Value(T actual) {
        this.actual = actual;
    }

    public Value(T actual, String display) {
        this.actual = actual;
        this.display = display;
    }

    public T getActual() {
        return actual;
    }

    public void setActual(T actual) {
        this.actual = actual;
    }

    /**
     * @return the actual value's text, or "" when there is no actual value
     */
    @JsonIgnore
    @XmlTransient
    public String getActualAsString() {
        // A null actual gives "", so a Value with no actual equals a Value holding the empty
        // String.
        return actual != null ? actual.toString() : "";
    }

    /**
     * @return the display text when one was set, otherwise the actual value's text
     */
    public String getDisplay() {
        // Any non-null display counts, so a display of "" shows "" rather than the actual text.
        return hasDisplay() ? display : getActualAsString();
    }

    public void setDisplay(String display) {
        this.display = display;
    }

    public boolean hasDisplay() {
        return display != null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Value)) {
            return false;
        }
        return getActualAsString().equals(((Value) o).getActualAsString());
    }

    @Override
    public int hashCode() {
        // Hashes the same text that equals compares, so equal values hash alike in maps and in
        // Query's hash.
        return getActualAsString().hashCode();
    }

    @Override
    public String toString() {
        return getActualAsString();
    }
}
