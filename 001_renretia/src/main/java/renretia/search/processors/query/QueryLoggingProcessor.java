/*
 * Writes one trace-level log line per response, made of comma-separated key=value pairs. The
 * processor's own parameters come first, then user, query, hits, queryTime, page, numbered filters
 * and spelling suggestions. buf is created in init and set to null in done, so process has to run
 * between those two calls. build fills buf through add and then hands it to write.
 */
package renretia.search.processors.query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.model.Filter;
import renretia.model.Parameter;
import renretia.model.Response;
import renretia.model.messages.Message;
import renretia.processor.ResponseProcessor;

public class QueryLoggingProcessor extends ResponseProcessor {

    private static final Logger logger = LoggerFactory.getLogger(QueryLoggingProcessor.class);

    private StringBuffer buf;

    /** {@inheritDoc} */
    @Override
    public void process(Response payload) {
        build(payload);
    }

    /** {@inheritDoc} */
    @Override
    public void init() {
        super.init();
        buf = new StringBuffer();
    }

    /** {@inheritDoc} */
    @Override
    public void done() {
        buf = null;
        super.done();
    }

    private void build(Response response) {
        // Add parameters
        for (Parameter p : getParameterList()) {
            // Each parameter's values are appended through their string form.
            add(p.getName(), p.getValues());
        }

        if (response != null && response.getQuery() != null) {
            // A query with no user is logged as an empty user value rather than skipped.
            add("user", (response.getQuery().getUser() != null) ? response.getQuery().getUser().getId() : "");
            add("query", response.getQuery().hasValue() ? response.getQuery().getValue().getActualAsString() : "");
            add("hits", response.getHits());
            add("queryTime", response.getQueryTime());
            add("page", response.getPage());
            int i = 0;
            for (Filter f : response.getQuery().getFilters(false)) {
                // Filters are numbered from 1, giving filter_1, filter_2 and so on.
                add("filter_" + (++i), f.getField() + ":" + f.getValue());
            }
            for (Message m : response.getMessages("spelling")) {
                add("spellingSuggestion", m.getLabel());
            }
        }
        write();
    }

    private void add(String key, Object value) {
        // A comma goes only before entries after the first, so the line never starts with one.
        if (buf.length() > 0) {
            buf.append(",");
        }
        buf.append(key);
        buf.append("=");
        // Using quotes?
        boolean hasSpaces = value instanceof String && ((String) value).contains(" ");

        // Only String values that contain a space are quoted; lists, numbers and other objects are
        // appended unquoted.
        if (hasSpaces) {
            buf.append("\"");
        }

        if (hasSpaces) {
            // Inner double quotes become single quotes so the closing quote still ends the value:
            // the text a "b" c is logged as "a 'b' c".
            buf.append(value.toString().replaceAll("\"", "'"));
        } else {
            buf.append(value);
        }

        if (hasSpaces) {
            buf.append("\"");
        }
    }

    private void write() {
        // Nothing is emitted unless trace logging is enabled for this class's logger.
        logger.trace(buf.toString());
    }

}
