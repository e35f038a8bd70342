package renretia.search.processors;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.model.Field;
import renretia.model.Parameter;
import renretia.model.Result;
import renretia.model.Value;
import renretia.util.AttributeUtils;

/**
 * An abstract field transmutation class that looks at the value of a list of passed in fields;
 * which solves the annoying case of wanting to process an individual field of a list of fields.
 * Field must be either {@link Serializable} or a {@link List<? extends Serializable>}.
 *
 * <h3>Available Parameters</h3>
 * <table>
 *     <tr>
 *         <th>Name</th>
 *         <th>Description</th>
 *         <th>Default</th>
 *     </tr>
 *     <tr>
 *         <td>fields</td>
 *         <td>Comma delimited list of all the fields (by name)</td>
 *         <td>*</td>
 *     </tr>
 * </table>
 */
public abstract class AbstractNamedFieldValueProcessor<T extends Serializable> extends AbstractResultProcessor {

    private static final Logger logger = LoggerFactory.getLogger(AbstractNamedFieldValueProcessor.class);

    public static final String PARAMETER_FIELDS = "fields";
    public static final String SEPARATOR = ",";
    /**
     * Names of the fields whose values are processed.
     */
    private List<String> fieldsToProcess;

    public AbstractNamedFieldValueProcessor() {
        // "*" matches every field, the same as a null or empty value.
        setParameter(new Parameter(PARAMETER_FIELDS, "*"));
    }

    @Override
    public void processResult(int index, Result result) {
        if (getParameterStringValue(PARAMETER_FIELDS) != null && getParameterStringValue(PARAMETER_FIELDS).length() > 0 && !getParameterStringValue(PARAMETER_FIELDS).equals("*")) {
            fieldsToProcess = new AttributeUtils().namedListFromStringCollection(getParameterStringValue(PARAMETER_FIELDS), result.getFields().keySet());
        } else {
            fieldsToProcess = new ArrayList<>(result.getFields().keySet());
        }

        for (String fieldName : fieldsToProcess) {
            logger.trace("Attempting to process field: {}", fieldName);
            Field field = result.getFields().get(fieldName);
            if (field != null) {
                // Multi-valued fields are rewritten value by value in place; single-valued fields
                // have their one value replaced.
                if (field.isMultiValued()) {
                    processField(field);
                } else {
                    // A ClassCastException from processValue leaves the field as it was and is not
                    // logged.
                    try {
                        field.setValue(processValue(field.getValue()));
                    } catch (ClassCastException ex) {

                    }
                }
            }
        }
    }

    public void processField(Field field) {
        // Unchecked cast, so elements are not checked against T; a mismatch shows up inside
        // processValue and, unlike the single-valued path, is not caught.
        ListIterator<Value<T>> values = (ListIterator<Value<T>>) field.getValues().listIterator();
        while (values.hasNext()) {
            // set replaces the element just returned by next, so the list keeps its size and
            // order.
            values.set(processValue(values.next()));
        }
    }

    /**
     * Returns the value that takes the input's place; returning null stores null.
     */
    public abstract Value<T> processValue(Value<T> value);

}
