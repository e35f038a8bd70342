/*
 * Pins down how Parameters reads values. A parameter that is absent, has no value or has an
 * empty-string value reads as not present, empty text and false rather than failing, but the
 * integer read throws instead. The typed getters convert whatever is stored, text or number, to
 * the type asked for.
 */
package renretia.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class ParametersTest {

    @Test
    public void absentAndValuelessParametersReadAsEmpty() {
        Parameters parameters = new Parameters();
        // One parameter has no value at all and the other has an empty-string value. hasParameter
        // treats both the same as a name never set.
        parameters.setParameter(new Parameter<String>("defaultQuery"));
        parameters.setParameter(new Parameter<>("mappings", ""));

        for (String name : Arrays.asList("missing", "defaultQuery", "mappings")) {
            assertFalse(name, parameters.hasParameter(name));
            assertEquals(name, "", parameters.getParameterStringValue(name));
            assertFalse(name, parameters.getParameterBooleanValue(name));
        }
        // The raw value of the valueless parameter is null, even though the string read above
        // returned empty text for it.
        assertNull(parameters.getParameterValue("defaultQuery"));
        assertTrue(parameters.getParameterAsKeyValuePairs("missing").isEmpty());
    }

    /**
     * Unlike the string and boolean reads, the integer read does not default a valueless
     * parameter; it throws NumberFormatException.
     */
    @Test(expected = NumberFormatException.class)
    public void aValuelessIntegerParameterThrows() {
        Parameters parameters = new Parameters();
        parameters.setParameter(new Parameter<String>("max-query-resend-attempts"));
        parameters.getParameterIntegerValue("max-query-resend-attempts");
    }

    @Test
    public void typedReadsConvertTextAndValues() {
        Parameters parameters = new Parameters();
        // port is stored as an Integer yet comes back both as the text "8983" and as an int.
        parameters.setParameterValue("port", 8983);
        parameters.setParameterValue("limit", "-1");
        parameters.setParameterValue("readOnly", "true");
        // addParameterValue accumulates values, so facet.field holds both entries in the order
        // they were added.
        parameters.addParameterValue("facet.field", "a");
        parameters.addParameterValue("facet.field", "b");
        // The pairs are split on commas, and the key and value are trimmed around "=". An entry
        // with no "=" maps to itself, as c becomes c=c. The expected text also shows that
        // insertion order is kept.
        parameters.setParameterValue("mappings", "a=Alpha, b = Beta,c");

        assertEquals("8983", parameters.getParameterStringValue("port"));
        assertEquals(-1L, parameters.getParameterLongValue("limit"));
        assertEquals(8983, parameters.getParameterIntegerValue("port"));
        assertTrue(parameters.getParameterBooleanValue("readOnly"));
        assertEquals(Arrays.asList("a", "b"), parameters.get("facet.field").getValues());
        assertEquals("{a=Alpha, b=Beta, c=c}", parameters.getParameterAsKeyValuePairs("mappings").toString());
    }
}
