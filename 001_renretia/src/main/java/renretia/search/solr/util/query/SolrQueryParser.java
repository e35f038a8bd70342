/*
 * Parses one Solr term back into a Value, making range syntax into a Range and keeping any other
 * text as is.
 */
package renretia.search.solr.util.query;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import renretia.model.Value;
import renretia.model.values.Range;

public class SolrQueryParser {

    public static final Pattern RANGE_PATTERN = Pattern.compile("([\\[\\{]{1})([^ ]+) [tT][oO] ([^\\]]+)([\\]\\}]{1})");

    /**
     * A term like [5 TO 10.5} matches RANGE_PATTERN: { or } marks an excluded bound, * leaves a
     * bound unset, a dotted bound becomes Double and others Long, giving from 5 included, to 10.5
     * excluded. Bounds like [a TO b] throw NumberFormatException; null or empty input gives a
     * null-valued Value.
     */
    public Value parseTerm(String term) {

        if (term == null || term.length() == 0) {
            return new Value((String) null);
        }

        Matcher m = RANGE_PATTERN.matcher(term);

        if (m.matches()) {
            boolean fromExcluded = m.group(1).equals("{");
            String from = m.group(2);
            String to = m.group(3);
            boolean toExcluded = m.group(4).equals("}");

            Range range = new Range();

            range.setFromExcluded(fromExcluded);
            range.setToExcluded(toExcluded);

            if (!from.equals("*")) {
                if (hasDot(from)) {
                    range.setFrom(Double.valueOf(from));
                } else {
                    range.setFrom(Long.valueOf(from));
                }
            }

            if (!to.equals("*")) {
                if (hasDot(to)) {
                    range.setTo(Double.valueOf(to));
                } else {
                    range.setTo(Long.valueOf(to));
                }
            }

            return new Value(range);
        }

        return new Value(term);

    }

    private boolean hasDot(String value) {
        return value.indexOf('.') != -1;
    }

}
