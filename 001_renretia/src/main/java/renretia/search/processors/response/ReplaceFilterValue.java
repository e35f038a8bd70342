/*
 * Applies a regex replacement to the values of facet filters, to the display text, the actual
 * value, or both. init runs first and copies the parameters into fields, adding the case flag.
 * processFilter then edits each filter's value in place.
 */
package renretia.search.processors.response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.model.FacetFilter;
import renretia.model.Parameter;
import renretia.search.processors.AbstractNamedFacetFiltersProcessor;

public class ReplaceFilterValue extends AbstractNamedFacetFiltersProcessor {

    private static final Logger logger = LoggerFactory.getLogger(ReplaceFilterValue.class);

    public static String PARAMETER_REPLACE = "replace";

    public static String PARAMETER_WITH = "with";

    public static String PARAMETER_VALUES = "values";

    public static String PARAMETER_IGNORE_CASE = "ignoreCase";

    private String replace;

    private String with;

    private String values;

    public ReplaceFilterValue() {
        setParameter(new Parameter<String>(PARAMETER_REPLACE, ""));
        setParameter(new Parameter<String>(PARAMETER_WITH, ""));
        setParameter(new Parameter<String>(PARAMETER_VALUES, "both"));
        // The case option is stored as a Boolean. init reads it through its string form, so only a
        // value that reads as "true" turns it on.
        setParameter(new Parameter<Boolean>(PARAMETER_IGNORE_CASE, false));
    }

    @Override
    public void init() {
        replace = getParameterStringValue(PARAMETER_REPLACE);
        with = getParameterStringValue(PARAMETER_WITH);
        values = getParameterStringValue(PARAMETER_VALUES);
        
        boolean ignoreCase = getParameterValue(PARAMETER_IGNORE_CASE) != null 
        		&& getParameterStringValue(PARAMETER_IGNORE_CASE).equalsIgnoreCase("true");
        
        // Prefixing "(?i)" makes the whole pattern case-insensitive.
        if (ignoreCase)
        	replace = "(?i)" + replace;
    }

    @Override
    public void processFilter(FacetFilter filter) {
    	// The actual value is rewritten only when it is a String, so numeric or other typed actual
    	// values keep their type even with "both" or "actual" selected.
    	if (filter.getValue().getActual() instanceof String 
        		&& (values.equalsIgnoreCase("both") || values.equalsIgnoreCase("actual")))
        	filter.getValue().setActual(filter.getValue().getActualAsString().replaceAll(replace, with));
        // The display text is rewritten independently of the actual value's type, whenever "both"
        // or "display" is chosen.
        if (values.equalsIgnoreCase("both") || values.equalsIgnoreCase("display"))
        	filter.getValue().setDisplay(filter.getValue().getDisplay().replaceAll(replace, with));
    }
}
