/*
 * Turns numbers into text: format picks a NumberFormat from a format name or a DecimalFormat
 * pattern and gives it the locale's symbols, while toRoundedString divides a count by 1000 until
 * it fits and takes a suffix from ROUNDED_SUFFIXES.
 */
package renretia.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * Number formatting helpers.
 */
public class NumberUtils {

    /**
     * Format name for a whole number with the locale's grouping, e.g. "1,235".
     */
    public static final String FORMAT_INTEGER = "integer";

    /**
     * Indexed by how many times the value was divided by 1000; "T" is the last step, so
     * 5000000000000000 gives "5000T".
     */
    private static final String[] ROUNDED_SUFFIXES = {"", "k", "M", "B", "T"};

    /**
     * @param number the number to format
     * @param format "integer", a DecimalFormat pattern such as "#,##0.###", or null for the
     *               locale's general number format
     * @param locale the locale for separators
     * @return the formatted number
     */
    public static String format(Number number, String format, Locale locale) {

        NumberFormat numberFormat;

        if (format == null) {
            numberFormat = NumberFormat.getInstance(locale);
        } else if (FORMAT_INTEGER.equals(format)) {
            numberFormat = NumberFormat.getIntegerInstance(locale);
        } else {
            // A string that is not a valid pattern makes the DecimalFormat constructor throw
            // IllegalArgumentException.
            numberFormat = new DecimalFormat(format, DecimalFormatSymbols.getInstance(locale));
        }

        return numberFormat.format(number);
    }

    /**
     * Shortens a count to at most one decimal and a suffix: 999 stays "999", 1234 gives "1.2k",
     * 15000 gives "15k" and 1250000 gives "1.3M". Halves round up, and a value that rounds to 1000
     * of a unit moves on to the next one (999999 gives "1M").
     */
    public static String toRoundedString(long number) {

        // Works on the magnitude and puts the sign back at the end, so -1234 gives "-1.2k".
        BigDecimal value = BigDecimal.valueOf(Math.abs(number));
        BigDecimal thousand = BigDecimal.valueOf(1000);
        int unit = 0;

        // The test rounds as the output will, so a value that would print as 1000 moves on: 999999
        // becomes 999.999, rounds to 1000.0, and is divided again.
        while (unit < ROUNDED_SUFFIXES.length - 1
                && value.setScale(unit == 0 ? 0 : 1, RoundingMode.HALF_UP).compareTo(thousand) >= 0) {
            value = value.divide(thousand);
            unit++;
        }

        // One decimal after a division, none before; stripping drops a zero decimal, so 15000 ends
        // as 15.0 and then 15.
        value = value.setScale(unit == 0 ? 0 : 1, RoundingMode.HALF_UP).stripTrailingZeros();

        // toPlainString keeps a stripped value such as 5000 from printing as "5E+3".
        return (number < 0 ? "-" : "") + value.toPlainString() + ROUNDED_SUFFIXES[unit];
    }

}
