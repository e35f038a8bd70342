package renretia.search.processors;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.model.Field;
import renretia.model.Parameter;
import renretia.model.Result;
import renretia.util.AttributeUtils;

/**
 * Abstract response processor that allows for only a subset of {@link Field} objects for
 * each {@link renretia.model.Result} to be processed.
 * <p>
 * In order for a {@code Field} to be processed its name must exist within the {@code fields}
 * parameter.
 */
public abstract class AbstractNamedFieldProcessor extends AbstractResultProcessor {

    private static final Logger logger = LoggerFactory.getLogger(AbstractNamedFieldProcessor.class);

    /**
     * List of all fields formatted as a comma separated list that you wish to process the
     * {@link Field#value} attribute of.
     */
    public static final String PARAMETER_FIELDS = "fields";
    public static final String SEPARATOR = ",";
    protected List<String> fieldsToProcess;

    public AbstractNamedFieldProcessor() {
        // The default covers only the "url" field, unlike the "*" defaults of the sibling
        // processors.
        setParameter(new Parameter(PARAMETER_FIELDS, "url"));
    }

    @Override
    public void processResult(int index, Result result) {
        // Null, empty or "*" all mean every field of the result.
        if (getParameterStringValue(PARAMETER_FIELDS) != null && getParameterStringValue(PARAMETER_FIELDS).length() > 0 && !getParameterStringValue(PARAMETER_FIELDS).equals("*")) {
            // Resolved per result, because each result may carry different field names.
            fieldsToProcess = new AttributeUtils().namedListFromStringCollection(getParameterStringValue(PARAMETER_FIELDS), result.getFields().keySet());
        } else {
            // A copy of the key set, so changes to the fields map during processing do not disturb
            // this loop.
            fieldsToProcess = new ArrayList<>(result.getFields().keySet());
        }

        for (String fieldName : fieldsToProcess) {
            logger.trace("Attempting to process field: {}", fieldName);
            Field field = result.getFields().get(fieldName);
            // Names with no field on this result are skipped silently.
            if (field != null) process(field);
        }
    }

    public abstract void process(Field field);
}
