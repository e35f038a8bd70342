package renretia.search.processors.response;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import renretia.model.Field;
import renretia.model.Result;
import renretia.search.processors.AbstractResultProcessor;

public class ConcatenateFields extends AbstractResultProcessor {

    /** Constant <code>EXPRESSION="expression"</code> */
    public static final String EXPRESSION = "expression";
    /** Constant <code>TARGET="target"</code> */
    public static final String TARGET = "target";

    /** {@inheritDoc} */
    @Override
    public void processResult(int index, Result result) {
        // Matches {{fieldName}} placeholders in the expression
        final Pattern p = Pattern.compile("\\{\\{(.*?)\\}\\}");

        // Fills {{name}} placeholders. With first=Ada and last=Lovelace, "{{first}} {{last}}"
        // gives "Ada Lovelace".
        if (hasParameter(EXPRESSION) && hasParameter(TARGET)) {
            Matcher m = p.matcher(getParameterStringValue(EXPRESSION));
            StringBuffer s = new StringBuffer();
            // Replace each placeholder with the actual value of the named field, or nothing if absent
            while (m.find()) {
                String field = m.group(1);

                // A field the result does not have contributes an empty string.
                String value = result.getFields().containsKey(field) ? result.getFields().get(field).getValue().getActualAsString() : "";

                // quote out any $ signs and backslashes
                m.appendReplacement(s, ((value != null) ? Matcher.quoteReplacement(value) : ""));
            }
            m.appendTail(s);
            // The target field is added only when the text is non-empty. Any literal text in the
            // expression always makes it non-empty.
            if (s.length() > 0) {
                result.addField(new Field(getParameterStringValue(TARGET), s.toString()));
            }
        }

    }
}
