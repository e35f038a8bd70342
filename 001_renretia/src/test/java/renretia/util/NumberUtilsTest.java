/*
 * Checks that NumberUtils.toRoundedString shortens counts to one decimal with a k or M unit and
 * drops a trailing .0.
 */
package renretia.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NumberUtilsTest {

    @Test
    public void countsAreRoundedToOneDecimalAndAUnit() {

        assertEquals("999", NumberUtils.toRoundedString(999));
        // 1234 is 1.234k, shown as 1.2k.
        assertEquals("1.2k", NumberUtils.toRoundedString(1234));
        assertEquals("15k", NumberUtils.toRoundedString(15000));
        // 1250000 is 1.25M, and the half rounds up to 1.3M.
        assertEquals("1.3M", NumberUtils.toRoundedString(1250000));
        // 999999 would round to 1000k, so it is shown as 1M in the next unit instead.
        assertEquals("1M", NumberUtils.toRoundedString(999999));
    }

}
