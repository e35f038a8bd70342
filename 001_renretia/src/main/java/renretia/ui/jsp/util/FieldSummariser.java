/*
 * Exposes StringUtils.limitLength to the pages, which use it to cut field values to a length for
 * display. The cutting itself is done in StringUtils.
 */
package renretia.ui.jsp.util;

import renretia.util.StringUtils;

/**
 * Shortens field values for display.
 */
public class FieldSummariser {

    /**
     * @return the text cut to at most length characters, ending in "..." when cut
     */
    public static String limitLength(String text, int length) {
        return StringUtils.limitLength(text, length);
    }
}
