/*
 * Checks that FieldUtils.fromField splits every value of a field on a separator and keeps the
 * field's name.
 */
package renretia.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import renretia.model.Field;

public class FieldUtilsTest {

    @Test
    public void eachValueIsSplitOnTheSeparatorAsText() {
        Field<String> field = new Field<>("tags", "a | b||c", "d");
        // "a | b||c" gives a, b and c, so pieces are trimmed and the empty piece between the two
        // bars is dropped; "d" stays whole.
        Field<String> split = FieldUtils.fromField(field, "|");
        assertEquals("tags", split.getName());
        assertEquals("[a, b, c, d]", split.getValues().toString());
    }
}
