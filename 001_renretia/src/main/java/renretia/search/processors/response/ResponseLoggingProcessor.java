/*
 * Writes a one-line summary of each response to the trace log. The line is made of comma-separated
 * key=value pairs: first this processor's own parameters, then the user id, query text, hits,
 * query time, page, active filters and spelling suggestions. init creates the buffer that add
 * writes into, so it must run before process. done drops the buffer.
 */
package renretia.search.processors.response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.model.Filter;
import renretia.model.Parameter;
import renretia.model.Response;
import renretia.model.messages.Message;
import renretia.processor.ResponseProcessor;

public class ResponseLoggingProcessor extends ResponseProcessor {

    private static final Logger logger = LoggerFactory.getLogger(ResponseLoggingProcessor.class);

    private StringBuffer buf;

    @Override
    public void process(Response payload) {
        build(payload);
    }

    /**
     * @inheritDoc
     */
    @Override
    public void init() {
        super.init();
        // add appends straight to this buffer, so calling process before init fails.
        buf = new StringBuffer();
    }

    /**
     * @inheritDoc
     */
    @Override
    public void done() {
        buf = null;
        super.done();
    }

    private void build(Response response) {
        // Configured parameters go first, so any static tags set on the processor lead every log
        // line.
        for (Parameter p : getParameterList()) {
            add(p.getName(), p.getValues());
        }
        
        if (response != null && response.getQuery() != null) {
            // A missing user or missing query text is logged as an empty value, so the line reads
            // user=,query=.
            add("user", response.getQuery().getUser() != null ? response.getQuery().getUser().getId() : "");
            add("query", response.getQuery().hasValue() ? response.getQuery().getValue().getActualAsString() : "");
            add("hits", response.getHits());
            add("queryTime", response.getQueryTime());
            add("page", response.getPage());

            // Filters get numbered keys starting at 1, such as filter_1=color:red,filter_2=size:L.
            int i = 0;
            for (Filter f : response.getQuery().getFilters(false)) {
                add("filter_" + (++i), f.getField() + ":" + f.getValue());
            }

            // Each spelling message adds its own entry, so the spellingSuggestion key can repeat.
            for (Message m : response.getMessages("spelling")) {
                add("spellingSuggestion", m.getLabel());
            }
        }
        write();
    }

    private void add(String key, Object value) {
        // A comma goes in only when the buffer already holds something, so the first pair has no
        // leading separator.
        if (buf.length() > 0)
            buf.append(",");
        buf.append(key);
        buf.append("=");

        // Only String values that contain a space are quoted, and their inner double quotes become
        // single quotes: my "big" query is logged as query="my 'big' query". Other values go
        // through append unchanged.
        boolean hasSpaces = value instanceof String && ((String) value).contains(" ");

        if (hasSpaces)
            buf.append("\"");

        if (hasSpaces) {
            buf.append(value.toString().replaceAll("\"", "'"));
        } else {
            buf.append(value);
        }
        if (hasSpaces)
            buf.append("\"");
    }

    private void write() {
        logger.trace(buf.toString());
    }
}
