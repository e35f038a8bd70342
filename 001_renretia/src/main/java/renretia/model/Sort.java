/*
 * Pairs a field name with a direction and converts to and from text such as "price desc"; parse
 * and toString round-trip each other.
 */
package renretia.model;

import java.io.Serializable;

/**
 * Sorts on a field, written "field asc" or "field desc".
 */
public class Sort implements Serializable {

    public enum Order {
        ASCENDING, DESCENDING
    }

    private String field;
    private Order order = Order.ASCENDING;

    public Sort(String field, Order order) {
        this.field = field;
        // Takes the order as given, even null; equals, hashCode and toString all accept a null
        // order.
        this.order = order;
    }

    /**
     * Reads "field", "field asc" or "field desc" ("ascending" and "descending" too, in any case).
     * Surrounding spaces are ignored and the order defaults to ascending.
     */
    public static Sort parse(String text) {
        // Splits on runs of whitespace, so "  price   DESC " gives ["price", "DESC"].
        String[] parts = text.trim().split("\\s+");
        Order order = Order.ASCENDING;
        // Only the second word is checked, by its prefix, so "down" stays ascending and any words
        // after the second are ignored.
        if (parts.length > 1 && parts[1].toLowerCase().startsWith("desc")) {
            order = Order.DESCENDING;
        }
        return new Sort(parts[0], order);
    }

    public String getField() {
        return field;
    }

    public Order getOrder() {
        return order;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Sort)) {
            return false;
        }
        Sort that = (Sort) o;
        return (field != null ? field.equals(that.field) : that.field == null) && order == that.order;
    }

    @Override
    public int hashCode() {
        return 31 * (field != null ? field.hashCode() : 0) + (order != null ? order.hashCode() : 0);
    }

    /**
     * @return the text {@link #parse(String)} reads back
     */
    @Override
    public String toString() {
        return field + (order == Order.DESCENDING ? " desc" : " asc");
    }
}
