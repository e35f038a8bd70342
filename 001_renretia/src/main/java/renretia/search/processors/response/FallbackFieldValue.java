/*
 * Replaces a result field's values with those of a fallback field when the field's actual or
 * display value is null or blank. The "values" parameter picks which of the two is tested. The
 * constructor registers the parameters with their defaults, and init copies them into fields, so
 * init must run before processResult. Each fallback value passes through derivedValue, which keeps
 * only the first regex match when a pattern is set. Only the target field's values are replaced;
 * the fallback field is read but not changed.
 */
package renretia.search.processors.response;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import renretia.model.Field;
import renretia.model.Parameter;
import renretia.model.Result;
import renretia.model.Value;
import renretia.search.processors.AbstractResultProcessor;
import renretia.util.StringUtils;

public class FallbackFieldValue extends AbstractResultProcessor {

    public static String PARAMETER_FIELD = "field";
    public static String PARAMETER_FALLBACK = "fallback";
    public static String PARAMETER_PATTERN = "pattern";
    public static String PARAMETER_VALUES = "values";
    public static String PARAMETER_DECODE = "decode";

    private String fieldName;
    private String fallbackFieldName;
    private Pattern pattern;
    private String values;
    private boolean decode;

    public FallbackFieldValue() {
        setParameter(new Parameter<>(PARAMETER_FIELD, ""));
        setParameter(new Parameter<>(PARAMETER_FALLBACK, ""));
        setParameter(new Parameter<>(PARAMETER_PATTERN, ""));
        setParameter(new Parameter<>(PARAMETER_VALUES, "either"));
        setParameter(new Parameter<>(PARAMETER_DECODE, false));
    }

    @Override
    public void init() {
        this.fieldName = getParameterStringValue(PARAMETER_FIELD);
        this.fallbackFieldName = getParameterStringValue(PARAMETER_FALLBACK);
        // An empty pattern parameter leaves pattern null, and derivedValue then returns its input
        // unchanged.
        this.pattern = getParameterStringValue(PARAMETER_PATTERN).length() > 0 ? Pattern.compile(getParameterStringValue(PARAMETER_PATTERN)) : null;
        this.values = getParameterStringValue(PARAMETER_VALUES);
        this.decode = getParameterBooleanValue(PARAMETER_DECODE);
    }

    @Override
    public void processResult(int index, Result result) {
        if (fieldName != null && result.getFields().containsKey(fieldName)) {
            Field field = result.getFields().get(fieldName);
            Value value = field.getValue();

            // Check if values match the setting
            boolean useFallback = false;
            // "either" tests the actual value and then the display value, while "actual" or
            // "display" tests only one of them. The comparison ignores case, and any other setting
            // never triggers the fallback.
            if (values != null && (values.equalsIgnoreCase("either") || values.equalsIgnoreCase("actual"))) {
                if (empty(value.getActualAsString()))
                    useFallback = true;
            }
            // The display test is skipped once the actual value has already been found empty.
            if (!useFallback && values != null && (values.equalsIgnoreCase("either") || values.equalsIgnoreCase("display"))) {
                if (empty(value.getDisplay()))
                    useFallback = true;
            }

            // Do we use fallback?
            if (useFallback && fallbackFieldName != null && result.getFields().containsKey(fallbackFieldName)) {
                Field fallback = result.getFields().get(fallbackFieldName);
                // This local list shadows the field of the same name, so inside this block
                // "values" means the fallback field's values.
                List<Value> values = fallback.getValues();
                List<Value> replacementValues = new ArrayList<>(values.size());
                for (Value v : values) {
                    // Display and actual are derived independently. With pattern "\\d+", a display
                    // of "Room 12" becomes "12", and a value with no digits becomes "".
                    Value replacement = new Value(derivedValue(v.getDisplay()), derivedValue(v.getActualAsString()));
                    replacementValues.add(replacement);
                }
                field.setValues(replacementValues);
            }
        }
    }

    private String derivedValue(String s) {
        // Null or blank input is returned as it is, even when a pattern is set.
        if (pattern != null && !empty(s)) {
            Matcher m = pattern.matcher(s);
            // group() is the whole first match, not a capture group. A miss yields an empty string
            // rather than the original text.
            if (m.find())
                return decode ? StringUtils.decode(m.group()) : m.group();
            else
                return "";
        }
        return s;
    }

    private boolean empty(String s) {
        return s == null || s.trim().isEmpty();
    }
}
