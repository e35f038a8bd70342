/*
 * Rewrites a query's actual value into an OR over several fields. init turns the comma-separated
 * fieldNames parameter into a replacement template, so it must run before process. process then
 * fills the template's $1 with text matched from the query.
 */
package renretia.search.processors.query;

import renretia.model.Query;
import renretia.processor.QueryProcessor;

public class CompositeFieldProcessor extends QueryProcessor {

    public static final String FIELD_NAMES = "fieldNames";
    public static final String COMPOSITE_FIELD = "compositeField";

    private String replacement;

    @Override
    public void init() {
        // Names are not trimmed: "title, body" keeps the space before body.
        String[] fields = getParameterStringValue(FIELD_NAMES).split(",");
        StringBuilder buf = new StringBuilder();
        for (String field : fields) {
            // For "title,body" the loop produces "( title:$1 OR body:$1)".
            if (buf.length() == 0) {
                buf.append("( ");
            } else {
                buf.append(" OR ");
            }
            buf.append(field);
            buf.append(":");
            buf.append("$1");
        }
        buf.append(")");
        replacement = buf.toString();
    }

    @Override
    public void process(Query query) {
        if (query.hasValue()) {
            query.getValue().setDisplay(query.getValue().getDisplay());
            if (hasParameter(COMPOSITE_FIELD)) {
                // With compositeField "all", "all:foo bar" becomes "( title:foo OR body:foo) bar";
                // a parenthesised group after the prefix is taken whole as $1.
                query.getValue().setActual(query.getValue().getActualAsString().replaceAll("\\b" + getParameterStringValue(COMPOSITE_FIELD) + ":((\\([^\\)]*\\))|([^ ]*))", replacement));
            } else {
                // Without compositeField, the whole display text becomes $1, so the new actual
                // value is built from the display and not from the old actual.
                query.getValue().setActual(query.getValue().getDisplay().replaceAll("^(.*)$", replacement));
            }
        }
    }

}
