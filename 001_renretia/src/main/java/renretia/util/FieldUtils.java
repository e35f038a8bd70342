/*
 * Turns delimited field values into multi-valued fields; for example, a single value "a, b"
 * becomes two values.
 */
package renretia.util;

import java.util.regex.Pattern;

import renretia.model.Field;
import renretia.model.Value;

/**
 * Helpers for result fields.
 */
public class FieldUtils {

    /**
     * Splits the text of each value of the field on the separator, taken literally, and returns a
     * new field of the same name holding the parts as String values. Parts are trimmed and empty
     * ones dropped, so "a, b,,c" with "," gives the values a, b and c.
     */
    public static Field<String> fromField(Field field, String separator) {
        // The result is a new field; the input field is left unchanged.
        Field<String> multiValueField = new Field<String>(field.getName());

        for (Object value : field.getValues()) {
            if (value == null) {
                continue;
            }
            // Each non-null value must be a Value, or the cast throws ClassCastException.
            // Pattern.quote keeps separators such as "|" literal.
            for (String part : ((Value) value).getActualAsString().split(Pattern.quote(separator))) {
                if (!part.trim().isEmpty()) {
                    multiValueField.addValue(new Value<String>(part.trim()));
                }
            }
        }

        return multiValueField;
    }
}
