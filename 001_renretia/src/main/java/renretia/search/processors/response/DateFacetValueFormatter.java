/*
 * Rewrites the display text of facet filter values as formatted dates and leaves actual values
 * unchanged. A Date actual value is used directly; any other value is parsed from its string form
 * with sourceFormat. For a Range, each end is formatted separately and the display is taken from a
 * new Range's getDisplay. Both format parameters are needed at init; if either is missing,
 * processFilter does nothing.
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
import renretia.model.values.Range;
import renretia.search.processors.AbstractNamedFacetFiltersProcessor;

public class DateFacetValueFormatter extends AbstractNamedFacetFiltersProcessor {

    private static final Logger logger = LoggerFactory.getLogger(DateFacetValueFormatter.class);

    /** Constant <code>SOURCE_FORMAT_PARAM="sourceFormat"</code> */
    public static final String SOURCE_FORMAT_PARAM = "sourceFormat";
    /** Constant <code>FORMAT_PARAM="format"</code> */
    public static final String FORMAT_PARAM = "format";

    private SimpleDateFormat sourceFormat;
    private SimpleDateFormat format;

    public DateFacetValueFormatter() {
        super();
        setParameter(new Parameter(SOURCE_FORMAT_PARAM));
        setParameter(new Parameter(FORMAT_PARAM));
    }

    /** {@inheritDoc} */
    @Override
    public void init() {
        if (hasParameter(FORMAT_PARAM) && hasParameter(SOURCE_FORMAT_PARAM)) {
            this.sourceFormat = new SimpleDateFormat(getParameterStringValue(SOURCE_FORMAT_PARAM));
            this.format = new SimpleDateFormat(getParameterStringValue(FORMAT_PARAM));
        } else {
            logger.warn("No format string specified");
        }
    }

    /** {@inheritDoc} */
    @Override
    public void processFilter(FacetFilter filter) {
        // Both formats are null when init found a parameter missing.
        if (format != null && sourceFormat != null) {
            try {
                Value value = filter.getValue();
                if (value != null) {
                    if (value.getActual() instanceof Range) {
                        Range range = (Range) value.getActual();
                        Date fromDate = parseDate(range.getFrom());
                        Date toDate = parseDate(range.getTo());
                        // For example, with sourceFormat yyyyMMdd and format yyyy, a range from
                        // "20120101" to "20121231" gets the display of a Range from "2012" to
                        // "2012".
                        if (fromDate != null && toDate != null) {
                            value.setDisplay((new Range<>(format.format(fromDate), format.format(toDate))).getDisplay());
                        } else if (fromDate != null) {
                            value.setDisplay((new Range<>(format.format(fromDate), null)).getDisplay());
                        } else if (toDate != null) {
                            // When both ends are null the existing display is kept.
                            value.setDisplay((new Range<>(null, format.format(toDate))).getDisplay());
                        }
                    } else {
                        Date date = parseDate(value.getActual());
                        if (date != null) {
                            value.setDisplay(format.format(date));
                        }
                    }
                }
            } catch (ParseException pe) {
                // A parse failure on any part leaves the display as it was, because it is thrown
                // before setDisplay.
                logger.warn("Unable to parse date filter", pe);
            }
        }
    }

    private Date parseDate(final Object val) throws ParseException {
        if (val instanceof Date) {
            return (Date) val;
        } else {
            // A null end returns null rather than failing, which is what lets open range ends
            // through.
            return val != null ? sourceFormat.parse(val.toString()) : null;
        }
    }

}
