package renretia.util.parser;

import java.util.Date;

/**
 * Parses expressions of dates relative to now, such as "-7d".
 */
public interface DateExpressionParser {

    /**
     * @param expression the expression
     * @return the date it stands for
     * @throws IllegalArgumentException if the expression cannot be parsed
     */
    Date parse(String expression);

}
