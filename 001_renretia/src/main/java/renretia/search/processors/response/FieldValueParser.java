/*
 * Replaces a named field's value with StringUtils.parse applied to its actual value.
 */
package renretia.search.processors.response;

import renretia.model.Field;
import renretia.search.processors.AbstractNamedFieldProcessor;
import renretia.util.StringUtils;

public class FieldValueParser extends AbstractNamedFieldProcessor {

    @Override
    public void process(Field field) {
        field.setValue(StringUtils.parse(field.getValue().getActual()));
    }
}
