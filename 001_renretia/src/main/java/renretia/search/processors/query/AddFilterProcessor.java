/*
 * Builds one filter from this processor's parameters and appends it to every query passed to
 * change. A "filter" parameter holding a Filter acts as a template: createFilter works on its
 * copy() rather than on the parameter object itself, since that object is reused for every query.
 * The field, exclude, hidden, actualValue and displayValue parameters then override the template
 * only when present, so an absent parameter keeps the template's setting.
 */
package renretia.search.processors.query;

import java.io.Serializable;

import renretia.model.Filter;
import renretia.model.Query;
import renretia.model.Value;
import renretia.processor.QueryProcessor;

public class AddFilterProcessor extends QueryProcessor {

    public static final String PARAMETER_FILTER = "filter";

    public static final String PARAMETER_FIELD = "field";
    public static final String PARAMETER_ACTUAL = "actualValue";
    public static final String PARAMETER_DISPLAY = "displayValue";
    public static final String PARAMETER_HIDDEN = "hidden";

    public static final String PARAMETER_EXCLUDE = "exclude";

    @Override
    public Query change(Query query) {
        query.addFilter(createFilter());
        return query;
    }

    protected Filter createFilter() {
        Filter f = new Filter();
        if (hasParameter(AddFilterProcessor.PARAMETER_FILTER) && getParameterValue(AddFilterProcessor.PARAMETER_FILTER) instanceof Filter) {
            f = ((Filter) getParameterValue(AddFilterProcessor.PARAMETER_FILTER)).copy();
        }
        if (hasParameter(AddFilterProcessor.PARAMETER_FIELD)) {
            f.setField(getParameterStringValue(AddFilterProcessor.PARAMETER_FIELD));
        }
        if (hasParameter(AddFilterProcessor.PARAMETER_EXCLUDE)) {
            f.setExclude(getParameterBooleanValue(AddFilterProcessor.PARAMETER_EXCLUDE));
        }
        if (hasParameter(AddFilterProcessor.PARAMETER_HIDDEN)) {
            f.setHidden(getParameterBooleanValue(AddFilterProcessor.PARAMETER_HIDDEN));
        }
        // A fresh Filter or a template may have no Value, so one is created before the actual and
        // display parts are set.
        if (f.getValue() == null) {
            f.setValue(new Value());
        }
        if (hasParameter(AddFilterProcessor.PARAMETER_ACTUAL)) {
            // Any object type is accepted here, but one that is not Serializable fails this cast
            // with a ClassCastException.
            f.getValue().setActual((Serializable) getParameterValue(AddFilterProcessor.PARAMETER_ACTUAL));
        }
        if (hasParameter(AddFilterProcessor.PARAMETER_DISPLAY)) {
            f.getValue().setDisplay(getParameterStringValue(AddFilterProcessor.PARAMETER_DISPLAY));
        }
        return f;
    }
}
