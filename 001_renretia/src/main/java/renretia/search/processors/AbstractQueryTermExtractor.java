package renretia.search.processors;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import renretia.model.Query;
import renretia.model.Response;
import renretia.processor.AbstractProcessor;

/**
 * Removes instances of the passed in {@code terms} from a {@link Query#value}.
 * <p>
 * This replacer does not include operator symbols.
 * <p>
 * In theory the pre-processor should run at the earliest stage in the response change stage
 * so that all following processors can work with the new cleaner query.
 */
public abstract class AbstractQueryTermExtractor<T> extends AbstractProcessor<T> {

    private Pattern pattern;

    /**
     * Terms go into the regex unescaped, so metacharacters act as pattern syntax. Terms "a" and
     * "b" give \ba\b|\bb\b.
     */
    public AbstractQueryTermExtractor(String... terms) {
        StringBuffer buf = new StringBuffer();
        for (String term : terms) {
            if (buf.length() > 0) buf.append("|");
            buf.append("\\b");
            buf.append(term);
            buf.append("\\b");
        }
        // Case-insensitive, so "Sale" and "SALE" both match a term "sale".
        pattern = Pattern.compile(buf.toString(), Pattern.CASE_INSENSITIVE);
    }

    @Override
    public T change(T payload) {
        Query query = null;
        if (payload instanceof Query) {
            query = (Query) payload;
        } else if (payload instanceof Response) {
            query = ((Response) payload).getQuery();
        }
        
        if (query != null) {

            // The query must have a value; a missing one throws here.
            Matcher matcher = pattern.matcher(query.getValue().getActualAsString());
            StringBuffer buf = new StringBuffer();
            boolean replacements = false;
            while (matcher.find()) {            
                // Declined matches stay in the text, because the next appendReplacement or
                // appendTail copies them along.
                boolean replace = term(payload, matcher.group());
                if (replace) {
                    replacements = true;
                    matcher.appendReplacement(buf, "");
                }
            }

            // The query is left untouched unless at least one match was removed.
            if (replacements) {
                matcher.appendTail(buf);
                // Removals leave gaps, so runs of spaces are collapsed: removing "shoes" from "red
                // shoes sale" gives "red  sale", then "red sale".
                query.getValue().setActual(buf.toString().trim().replaceAll("[ ]+", " "));
            }
        }
        return payload;
    }

    /**
     * Callback on term extraction.
     *
     * @param term matching term.
     * @return true to extract the match, false to leave in the text
     */
    public boolean term(T payload, String term) {
        // From change this is reached only with a Query or Response; any other payload would fail
        // the cast.
        if (payload instanceof Query) {
            return term((Query) payload, term);
        } else {
            return term(((Response) payload).getQuery(), term);            
        }
    }

    /**
     * By default every match is kept; subclasses override this to choose which terms to extract.
     */
    public boolean term(Query query, String term) {
        return false;
    }
}
