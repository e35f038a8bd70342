/*
 * A Date subclass holding the instant the parser computed, taken from the given date's
 * milliseconds.
 */
package renretia.util.parser;

import java.util.Date;

/**
 * A date worked out from a relative expression such as "-7d" ("" for now).
 */
public class RelativeDate extends Date {

    private static final long serialVersionUID = 1L;

    public RelativeDate(Date date, String expression) {
        super(date.getTime());
    }

}
