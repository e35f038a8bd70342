/*
 * Rewrites a field value's display text, its actual value, or both, by a regular-expression
 * replacement. init must run before processValue: it reads the parameters once into fields and
 * applies the case flag, and processValue then uses those fields for every value. With the
 * defaults (empty pattern, empty replacement) the text comes out unchanged.
 */
package renretia.search.processors.response;

import renretia.model.Parameter;
import renretia.model.Value;
import renretia.search.processors.AbstractNamedFieldValueProcessor;

public class ReplaceFieldValue extends AbstractNamedFieldValueProcessor<String> {

    public static String PARAMETER_REPLACE = "replace";

    public static String PARAMETER_WITH = "with";

    public static String PARAMETER_VALUES = "values";

    public static String PARAMETER_IGNORE_CASE = "ignoreCase";

    private String replace;

    private String with;

    private String values;

    public ReplaceFieldValue() {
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
        
        // Case-insensitive matching is on only when the parameter's string form equals "true" in
        // any letter case.
        boolean ignoreCase = getParameterValue(PARAMETER_IGNORE_CASE) != null 
        		&& getParameterStringValue(PARAMETER_IGNORE_CASE).equalsIgnoreCase("true");
        
        // "(?i)" is Java's inline regex flag for case-insensitive matching, so replace "red" also
        // matches "RED".
        if (ignoreCase)
        	replace = "(?i)" + replace;
    }

	@Override
	public Value<String> processValue(Value<String> value) {
		// values chooses the target: "both", "display" or "actual", in any case; any other word
		// leaves the value untouched. The pattern is a regex and the replacement may use $1-style
		// group references, so replace "_" with " " turns "red_car" into "red car".
		if (values.equalsIgnoreCase("both") || values.equalsIgnoreCase("display"))
			value.setDisplay(value.getDisplay().replaceAll(replace, with));

		if (values.equalsIgnoreCase("both") || values.equalsIgnoreCase("actual"))
			value.setActual(value.getActualAsString().replaceAll(replace, with));
		
		return value;
	}		
}
