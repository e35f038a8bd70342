/*
 * Supplies date patterns and a new format for each use. One format writes UTC with a fixed "Z",
 * one writes the zone offset, and a localised formatter serves display.
 */
package renretia.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date formatting helpers. Every DateFormat returned is a new instance, since SimpleDateFormat
 * cannot be shared between threads.
 */
public class DateUtils {

    /**
     * ISO 8601 in UTC, the form Solr reads and writes, e.g. "2020-01-31T23:00:00Z".
     */
    public static final String UTC_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    /**
     * ISO 8601 with the zone offset, e.g. "2020-02-01T00:00:00+01:00". It also reads a trailing "Z".
     */
    public static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssXXX";

    /**
     * @param date the date to format
     * @param format a SimpleDateFormat pattern
     * @param locale the locale for month and day names
     * @return the date in the JVM default time zone, written with the pattern in the locale
     */
    public String getLocalisedDateAsString(Date date, String format, Locale locale) {
        // Creates a new format per call. The JVM default time zone applies because none is set.
        return new SimpleDateFormat(format, locale).format(date);
    }

    /**
     * @return a format for UTC dates such as "2020-01-31T23:00:00Z"
     */
    public static DateFormat getDateFormatInUTC() {

        // The "Z" is a quoted literal and carries no zone. Written dates are right only because
        // the zone is set to UTC below, and parsing ignores the "Z".
        SimpleDateFormat format = new SimpleDateFormat(UTC_DATE_FORMAT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));

        return format;
    }

    /**
     * @return an ISO 8601 format with zone offset, in the JVM default time zone
     */
    public static DateFormat getDateFormat() {
        // The XXX pattern writes the offset as "+01:00", or as "Z" when the offset is zero. The
        // zone is the JVM default.
        return new SimpleDateFormat(DATE_FORMAT);
    }

}
