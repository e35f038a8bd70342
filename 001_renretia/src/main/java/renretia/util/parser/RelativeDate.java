package renretia.util.parser;

import java.util.Date;

/**
 * A date together with the relative expression it was worked out from ("" for now).
 */
public class RelativeDate extends Date {

    private static final long serialVersionUID = 1L;

    private final String expression;

    public RelativeDate(Date date, String expression) {
        super(date.getTime());
        this.expression = expression;
    }

    public String getExpression() {
        return expression;
    }

}
