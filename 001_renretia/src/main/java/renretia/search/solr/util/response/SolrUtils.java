/*
 * Turns a Solr interval string such as "[10,20)" into a Range, mapping each bracket to an
 * inclusive or exclusive bound and "*" to an empty, open end.
 */
package renretia.search.solr.util.response;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import renretia.model.values.Range;

/**
 * Provides utility functions for Solr related tasks
 *
 */
public class SolrUtils {

    public static Range parseInterval(String s) {

        Range vr = new Range();

        // The first value group is greedy, so the text splits at its last comma: for "[1,2,3]"
        // from is "1,2" and to is "3".
        Matcher m = getIntervalMatcher(s);
        String start = "";
        String from = "";
        String to = "";
        String end = "";

        // When the text does not match, all four parts stay empty, so the Range gets empty bounds
        // and its excluded flags are never set.
        if (m.matches()) {
            start = m.group(1);
            from = m.group(2);
            to = m.group(3);
            end = m.group(4);
        }

        if (from.equals("*")) {
            vr.setFrom("");
        } else {
            vr.setFrom(from);
        }

        if (to.equals("*")) {
            vr.setTo("");
        } else {
            vr.setTo(to);
        }

        if (start.equals("[")) {
            vr.setFromExcluded(false);
        } else if (start.equals("(")) {
            vr.setFromExcluded(true);
        }

        if (end.equals("]")) {
            vr.setToExcluded(false);
        } else if (end.equals(")")) {
            vr.setToExcluded(true);
        }

        return vr;
    }

    private static Matcher getIntervalMatcher(final String key) {
        Pattern p = Pattern.compile("([\\[(]+)(.+),(.+)([)\\]]+)");
        return p.matcher(key);
    }
}
