/*
 * Tags a result with every distinct substring of a named field's actual value that matches a
 * configured regex. The tags are stored as values of a classification field. init compiles the
 * pattern once. processValue scans each value and adds new matches, creating the classification
 * field on first use. The processed value is returned unchanged.
 */
package renretia.search.processors.response;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.model.Field;
import renretia.model.Parameter;
import renretia.model.Value;
import renretia.search.processors.AbstractNamedFieldValueProcessor;

public class RegExFieldValueTaggerProcessor extends AbstractNamedFieldValueProcessor<String> {

    private final static Logger logger = LoggerFactory.getLogger(RegExFieldValueTaggerProcessor.class);

    public final static String PARAMETER_CLASSIFICATION_FIELD = "classificationField";
    public final static String PARAMETER_PATTERN = "pattern";

    private Pattern pattern;

    public RegExFieldValueTaggerProcessor() {
        setParameter(new Parameter<>(PARAMETER_CLASSIFICATION_FIELD));
        setParameter(new Parameter<>(PARAMETER_PATTERN));
    }

    @Override
    public void init() {
        // The whole match is stored, not a capture group: pattern [A-Z]{3} on "ABC and XYZ" tags
        // ABC and XYZ.
        this.pattern = Pattern.compile(getParameterStringValue(PARAMETER_PATTERN));
        logger.trace("Pattern: {}", pattern.toString());
    }

    @Override
    public Value<String> processValue(Value<String> value) {
        Field classificationField = getClassificationField();

        Matcher matcher = pattern.matcher(value.getActualAsString());

        logger.trace("Source text: {}", value.getActualAsString());
        while (matcher.find()) {

            String match = matcher.group();

            logger.trace("Match: {}", match);

            // Duplicates are checked through Value equality, so a tag appears once per
            // classification field even when several values contain it.
            if (!classificationField.getValues().contains(new Value(match))) {
                classificationField.addValue(new Value(match));
            }
        }

        return value;
    }

    private Field getClassificationField() {

        // An existing field with this name is reused as it is, and new tags are appended to
        // whatever it already holds.
        if (getResult().getFields().containsKey(getParameterStringValue(PARAMETER_CLASSIFICATION_FIELD))) {
            return getResult().getFields().get(getParameterStringValue(PARAMETER_CLASSIFICATION_FIELD));
        }

        Field classificationField = new Field(getParameterStringValue(PARAMETER_CLASSIFICATION_FIELD));
        getResult().addField(classificationField);

        return classificationField;
    }
}
