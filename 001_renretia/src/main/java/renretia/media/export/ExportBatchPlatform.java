/*
 * Runs a search through the batch platform, whose paging hands results to the subclass hooks that
 * write to the shared writer. It then flushes that writer once, so buffered output reaches its
 * target. setWriter must be called before search.
 */
package renretia.media.export;

import com.google.common.eventbus.EventBus;

import java.io.IOException;
import java.io.Writer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.model.Query;
import renretia.model.Response;
import renretia.platform.BatchPlatform;
import renretia.platform.Platform;
import renretia.platform.PlatformException;

/**
 * Pages through all the results of a search and writes them out: subclasses write a format
 * (e.g. CSV) to the {@link #writer} from {@link #onResponse(Response)} and
 * {@link #addResults(java.util.List, long)}.
 */
public abstract class ExportBatchPlatform extends BatchPlatform {

    private static final Logger logger = LoggerFactory.getLogger(ExportBatchPlatform.class);

    /**
     * Where the export goes; set before the search.
     */
    protected Writer writer;

    public ExportBatchPlatform(final Platform platform, final EventBus eventBus) {
        super(platform, eventBus);
    }

    public void setWriter(final Writer writer) {
        this.writer = writer;
    }

    /**
     * Writes every result of the query out, then flushes the writer.
     */
    @Override
    public Response search(final Query query) throws PlatformException {
        // The superclass search does the paging and the writing; the flush comes only after it
        // returns.
        Response response = super.search(query);
        try {
            writer.flush();
        } catch (IOException ex) {
            // A failed flush is only logged, so the response is still returned to the caller.
            logger.error("Unable to flush the export", ex);
        }
        return response;
    }
}
