/*
 * Applies an abstract per-value hook to the values of a response's result fields and facet
 * filters, optionally limited to named fields. setup reads the fieldNames parameter into
 * fieldsToProcess, and change then walks results and facets, reducing each to Value objects passed
 * to process(Value). setup must run before change for the limit to apply.
 */
package renretia.search.processors;

import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.model.Facet;
import renretia.model.Field;
import renretia.model.Response;
import renretia.model.Result;
import renretia.model.Value;
import renretia.processor.ResponseProcessor;

public abstract class AbstractResponseValueProcessor extends ResponseProcessor {

    private static final Logger logger = LoggerFactory.getLogger(AbstractResponseValueProcessor.class);

    public static final String PARAMETER_FIELDS_NAMES = "fieldNames";
    /**
     * Null means no limit; it stays null when the parameter is missing, empty or "*".
     */
    protected List<String> fieldsToProcess = null;
    
    @Override
    public void setup() {
        // fieldsToProcess is only assigned here, so a later setup with "*" keeps any list set by
        // an earlier one.
        if (getParameterStringValue(PARAMETER_FIELDS_NAMES) != null && getParameterStringValue(PARAMETER_FIELDS_NAMES).length() > 0 && !getParameterStringValue(PARAMETER_FIELDS_NAMES).equals("*")) {
            // Names are split on commas and trimmed, so "a, b" yields "a" and "b".
            fieldsToProcess = Arrays.asList(getParameterStringValue(PARAMETER_FIELDS_NAMES).trim().split("\\s*,\\s*"));
        }
    }
    
    @Override
    public Response change(Response response) {
        
        response.getResults().stream().forEach(this::process);
        
        // Facets are matched by getField rather than ID, so one name list limits result fields and
        // facets alike.
        response.getFacets().values().stream()
                .filter(f -> fieldsToProcess == null || fieldsToProcess.contains(f.getField()))
                .forEach(this::process);
        
        return response;
    }

    /**
     * Iterates over field values and passes on to {@link #process(Value)}.
     * @param result
     */
    private void process(Result result) {
        
        result.getFields().values().stream()
                .filter(f -> fieldsToProcess == null || fieldsToProcess.contains(f.getName()))
                .map(Field::getValues)
                .forEach(this::process);
    }
    
    /**
     * Iterates over facet filters and passes on to {@link #process(Value)}.
     *
     * @param facet
     */
    private void process(Facet facet) {
        
        // Each filter adds its single value; the facet was already checked against the names in
        // change.
        facet.getFilters().forEach(f -> process(f.getValue()));
    }
    
    /**
     * Public, so a subclass can override it to see a field's whole value list; by default each
     * value goes on to process(Value).
     */
    public void process(List<Value> values) {
        
        values.forEach(this::process);
    }
    public abstract void process(Value value);
}
