/*
 * Turns a named single field into a multi-valued field by splitting on a separator, which defaults
 * to a comma. The new field is stored under the original field's name. The splitting itself is
 * done by FieldUtils.fromField.
 */
package renretia.search.processors.response;

import renretia.model.Field;
import renretia.model.Parameter;
import renretia.model.Result;
import renretia.search.processors.AbstractResultProcessor;
import renretia.util.FieldUtils;

public class FieldToMultiValueFieldProcessor extends AbstractResultProcessor {

    public static final String PARAMETER_FIELD = "field";
    public static final String PARAMETER_SEPARATOR = "separator";

    public FieldToMultiValueFieldProcessor() {
        setParameter(new Parameter(PARAMETER_FIELD));
        setParameter(new Parameter(PARAMETER_SEPARATOR, ","));
    }

    @Override
    public void processResult(int index, Result result) {
        if(result.getFields().containsKey(getParameterStringValue(PARAMETER_FIELD))) {

            Field field = result.getFields().get(getParameterStringValue(PARAMETER_FIELD));

            if (field != null) {

                // The separator parameter is passed through exactly as configured.
                Field mvf = FieldUtils.fromField(field, getParameterStringValue(PARAMETER_SEPARATOR));
                // put replaces the map entry, so later processors see the multi-valued field in
                // place of the original.
                result.getFields().put(field.getName(), mvf);

            }
        }
    }
}
