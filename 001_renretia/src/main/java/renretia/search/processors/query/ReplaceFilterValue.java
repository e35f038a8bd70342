/*
 * Runs a regular-expression replaceAll over every filter of a query, on actual values, display
 * values or both. The constructor sets defaults: an empty pattern, an empty replacement, "both",
 * and ignoreCase false. init copies these into fields, so a parameter changed after init has no
 * effect until init runs again.
 */
package renretia.search.processors.query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.model.Filter;
import renretia.model.Parameter;
import renretia.model.Query;
import renretia.processor.QueryProcessor;

/**
 * Replaces a filter value with a new value based on a search expression.
 *
 */
public class ReplaceFilterValue extends QueryProcessor {

    private static final Logger logger = LoggerFactory.getLogger(ReplaceFilterValue.class);

    public static String PARAMETER_REPLACE = "replace";
    public static String PARAMETER_WITH = "with";
    public static String PARAMETER_VALUES = "values";
    public static String PARAMETER_IGNORE_CASE = "ignoreCase";

    private String replace;
    private String with;
    private String values;

    public ReplaceFilterValue() {
        super();
        setParameter(new Parameter<>(PARAMETER_REPLACE, ""));
        setParameter(new Parameter<>(PARAMETER_WITH, ""));
        setParameter(new Parameter<>(PARAMETER_VALUES, "both"));
        setParameter(new Parameter<>(PARAMETER_IGNORE_CASE, false));
    }

    @Override
    public void init() {
        replace = getParameterStringValue(PARAMETER_REPLACE);
        with = getParameterStringValue(PARAMETER_WITH);
        values = getParameterStringValue(PARAMETER_VALUES);
        // The value's string form is compared with "true" ignoring case, so both a Boolean true
        // and the text "TRUE" turn the option on.
        boolean ignoreCase = (getParameterValue(PARAMETER_IGNORE_CASE) != null && getParameterStringValue(PARAMETER_IGNORE_CASE).equalsIgnoreCase("true"));
        if (ignoreCase) {
            // The embedded (?i) flag at the start makes the whole pattern case-insensitive.
            replace = "(?i)" + replace;
        }
    }

    @Override
    public void process(Query query) {
        for (Filter filter : query.getFilters()) {
            // Only String actual values are rewritten; other actual types are left as they are,
            // while their display text is still processed.
            if (filter.getValue().getActual() instanceof String) {
                // A values setting other than both, actual or display matches neither branch, so
                // nothing is replaced.
                if (values.equalsIgnoreCase("both") || values.equalsIgnoreCase("actual")) {
                    filter.getValue().setActual(filter.getValue().getActualAsString().replaceAll(replace, with));
                }
            }
            if (values.equalsIgnoreCase("both") || values.equalsIgnoreCase("display")) {
                // As in String.replaceAll, "with" may refer to groups as $1; with the default
                // empty pattern and replacement the text comes out unchanged.
                filter.getValue().setDisplay(filter.getValue().getDisplay().replaceAll(replace, with));
            }
        }
    }
}
