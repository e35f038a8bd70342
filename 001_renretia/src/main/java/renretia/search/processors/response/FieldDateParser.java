/*
 * Converts a named field's actual value into a Date, using the SimpleDateFormat pattern given in
 * the "pattern" parameter. init builds the formatter only when that parameter is present.
 * processValue parses each value and returns a new Date-holding value. If there is no format or
 * the parse fails, it logs a warning and returns the original value unchanged.
 */
package renretia.search.processors.response;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.model.Parameter;
import renretia.model.Value;
import renretia.search.processors.AbstractNamedFieldValueProcessor;

public class FieldDateParser extends AbstractNamedFieldValueProcessor<String> {

    private final static Logger logger = LoggerFactory.getLogger(FieldDateParser.class);

    public final static String PARAMETER_PATTERN = "pattern";

    private SimpleDateFormat format;

    public FieldDateParser() {
        setParameter(new Parameter<>(PARAMETER_PATTERN));
    }

    @Override
    public void init() {
        if (hasParameter(PARAMETER_PATTERN)) {
            // A single formatter instance is built once here and reused for every processed value.
            format = new SimpleDateFormat(getParameterStringValue(PARAMETER_PATTERN));
        }
    }

    @Override
    public Value<String> processValue(Value value) {
        if (format != null) {
            try {
                logger.debug("Parsing [{}] with format: {}", value.getActualAsString(), format.toPattern());
                // SimpleDateFormat.parse reads from the start of the string and can stop before
                // trailing text. A ParseException leaves the value untouched.
                Date date = format.parse(value.getActualAsString());
                value = new Value(date);
            } catch (ParseException e) {
                logger.warn("Parsing field value for date failed", e);
            }
        } else {
            logger.warn("No format specified");
        }
        return value;
    }
}
