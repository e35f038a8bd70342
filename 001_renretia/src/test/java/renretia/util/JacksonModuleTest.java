/*
 * Checks that the mapper from ObjectMapperFactory reads field values given as bare JSON scalars,
 * here a string, a number and a boolean, into Value objects inside a Content.
 */
package renretia.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import renretia.model.Content;
import renretia.model.Value;

public class JacksonModuleTest {

    @Test
    public void aValueIsReadFromAPlainScalar() throws Exception {
        Content content = ObjectMapperFactory.get().readValue(
                "{\"fields\":{\"flag\":{\"name\":\"flag\",\"values\":[\"T\", 2, true]}}}", Content.class);
        assertEquals("[T, 2, true]", content.getFields().get("flag").getValues().toString());
        // Even a plain string becomes a Value, not a raw String.
        assertEquals(Value.class, content.getFields().get("flag").getValues().get(0).getClass());
    }
}
