/*
 * Turns the actual value of each facet filter it is given into a Date, using a SimpleDateFormat
 * built in init from the "pattern" setting.
 */
package renretia.search.processors.response;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.model.FacetFilter;
import renretia.model.Parameter;
import renretia.model.Value;
import renretia.search.processors.AbstractNamedFacetFiltersProcessor;

/**
 * Parses the value of a facet filter to a date
 */
public class FacetFilterDateParser extends AbstractNamedFacetFiltersProcessor {

    private static final Logger logger = LoggerFactory.getLogger(FacetFilterDateParser.class);

    public final static String PARAMETER_PATTERN = "pattern";

    private SimpleDateFormat format;

    public FacetFilterDateParser() {
        setParameter(new Parameter<Object>(PARAMETER_PATTERN));
    }

    @Override
    public void init() {
        if (hasParameter(PARAMETER_PATTERN)) {
            // The format is built only when a pattern is set; without one every filter is left as
            // it is and a warning is logged.
            this.format = new SimpleDateFormat(getParameterStringValue(PARAMETER_PATTERN));
        }
    }

    @Override
    public void processFilter(FacetFilter filter) {
        if (format != null) {
            try {
                Value value = filter.getValue();
                logger.trace("Parsing [{}] with format: {}", value.getActualAsString(), format.toPattern());
                // DateFormat.parse reads from the start of the string and can stop before trailing
                // text, so extra characters after a date that matches the pattern do not cause a
                // failure.
                Date date = format.parse(value.getActualAsString());
                // The filter's whole Value object is replaced, not edited in place.
                filter.setValue(new Value<Date>(date));
            } catch (ParseException e) {
                // On a ParseException the filter keeps its original value, so one facet can hold a
                // mix of parsed and unparsed values.
                logger.warn("Parsing filter value for date failed", e);
            }
        } else {
            logger.warn("No format specified");
        }
    }

}
