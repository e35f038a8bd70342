/*
 * Replaces Date values handled by this processor with their text in a SimpleDateFormat pattern; a
 * pattern of yyyy turns a date into its year string. Values that are not Dates, and every value
 * when no pattern was set at init, pass through unchanged.
 */
package renretia.search.processors.response;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.model.Parameter;
import renretia.model.Value;
import renretia.search.processors.AbstractNamedFieldValueProcessor;

/**
 * Extracts a part from a date.
 *
 */
public class DatePartExtractor extends AbstractNamedFieldValueProcessor<Date> {

    private static final Logger logger = LoggerFactory.getLogger(DatePartExtractor.class);

    public static final String PARAMETER_PATTERN = "pattern";

    private SimpleDateFormat format;

    public DatePartExtractor() {
        super();
        setParameter(new Parameter(PARAMETER_PATTERN));
    }

    @Override
    public void init() {
        if (hasParameter(PARAMETER_PATTERN)) {
            this.format = new SimpleDateFormat(getParameterStringValue(PARAMETER_PATTERN));
        }
    }

    @Override
    public Value<Date> processValue(Value value) {
        if (format != null && (value.getActual() instanceof Date)) {
            // The returned Value is a new one built only from the formatted text, so the original
            // value's display is not passed on.
            value = new Value<>(format.format(value.getActual()));
        }
        return value;
    }
}
