/*
 * Backs a string-keyed, insertion-ordered map with reflection. put and get first look the key up
 * among the subclass's @Key fields, cached per class, and fall back to the map only when no field
 * claims the key. Values for such keys live in the field, not in the map's entries. getAsString
 * and getAsDate read through get, so they see field values too.
 */
package renretia.model;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map of named values that is read from and written to JSON as an object.
 * <p/>
 * Subclasses may declare fields annotated with {@link Key}: putting a value under such a key sets
 * the field instead, and getting the key reads the field. JSON read into a subclass therefore
 * fills its annotated fields.
 */
public class DataObject extends LinkedHashMap<String, Object> {

    /**
     * The {@link Key} fields of each subclass by key, found once per class.
     */
    private static final ClassValue<Map<String, java.lang.reflect.Field>> KEY_FIELDS = new ClassValue<Map<String, java.lang.reflect.Field>>() {
        @Override
        protected Map<String, java.lang.reflect.Field> computeValue(Class<?> type) {
            Map<String, java.lang.reflect.Field> fields = new HashMap<String, java.lang.reflect.Field>();
            // Walks from the subclass up to, but not including, DataObject. A subclass field is
            // seen first, so it wins over a superclass field with the same key.
            for (Class<?> c = type; c != null && c != DataObject.class; c = c.getSuperclass()) {
                for (java.lang.reflect.Field field : c.getDeclaredFields()) {
                    Key annotation = field.getAnnotation(Key.class);
                    if (annotation != null && !fields.containsKey(annotation.value())) {
                        // Made accessible once here, so that private fields can be read and
                        // written later without further checks.
                        field.setAccessible(true);
                        fields.put(annotation.value(), field);
                    }
                }
            }
            return fields;
        }
    };

    /**
     * Puts the value and returns this object.
     */
    public DataObject set(String key, Object value) {
        put(key, value);
        return this;
    }

    @Override
    public Object put(String key, Object value) {
        // A key claimed by a @Key field never reaches the map, so the map holds no entry for it.
        java.lang.reflect.Field field = keyField(key);
        if (field == null) {
            return super.put(key, value);
        }
        try {
            // The field's previous value is returned, as the map would return the old value.
            Object old = field.get(this);
            // A String field takes the text of any value.
            field.set(this, field.getType() == String.class && value != null ? value.toString() : value);
            return old;
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("Cannot set key " + key, e);
        }
    }

    @Override
    public Object get(Object key) {
        // Non-String keys can never name a field and go straight to the map.
        java.lang.reflect.Field field = key instanceof String ? keyField((String) key) : null;
        if (field == null) {
            return super.get(key);
        }
        try {
            return field.get(this);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("Cannot read key " + key, e);
        }
    }

    /**
     * @return the value's text, or null when absent
     */
    public String getAsString(String key) {
        Object value = get(key);
        return value != null ? value.toString() : null;
    }

    /**
     * Reads a Date, or a number or numeric text of epoch milliseconds.
     *
     * @return the date, or null when absent or not a date
     */
    public Date getAsDate(String key) {
        Object value = get(key);
        if (value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        // Only an optional minus and digits are accepted. For example, "-1000" gives a date one
        // second before the epoch, while "12.5" or "abc" give null.
        if (value instanceof String && ((String) value).matches("-?\\d+")) {
            return new Date(Long.parseLong((String) value));
        }
        return null;
    }

    private java.lang.reflect.Field keyField(String key) {
        // ClassValue computes the map for a class once and reuses it, so the reflection runs only
        // once per class.
        return KEY_FIELDS.get(getClass()).get(key);
    }
}
