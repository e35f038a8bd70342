package renretia.ui.jsp.tag;

import com.google.inject.Inject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.DynamicAttributes;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.security.SecurityProvider;
import renretia.ui.jsp.tag.platform.ResponseTag;

/**
 * The RenreTiaTag
 */
public class RenreTiaTag extends TagSupport implements DynamicAttributes {

    private static final Logger logger = LoggerFactory.getLogger(RenreTiaTag.class);

    @Inject(optional = true)
    private SecurityProvider securityProvider;

    /**
     * Indicate whether we should enable parallel execution of ResponseTags
     */
    private boolean parallel;

    /**
     * A queue for all invoked response tags.
     */
    private List<ResponseTagCommand> responseTags = new ArrayList<ResponseTagCommand>();

    /**
     * Constructor
     */
    public RenreTiaTag() {

        super(RenreTiaTag.class);
    }

    /**
     * Sets the user and locale in the request-scoped global settings before running the body, so
     * child tags see them. The body registers response tags, which are run here only when parallel
     * is set.
     */
    @Override
    public void execute() throws JspException, IOException {

        // Merge this tag's settings, its undeclared attributes among them, into the global context
        globalSettings.putAll(settings);

        //Check to see if we have a security provider
        if (securityProvider != null) {

            //Set the user here so we can access it through the EL context
            if (logger.isTraceEnabled() && securityProvider.getUser() != null) logger.trace("Setting user: {}", securityProvider.getUser().getId());

            //Set the user
            globalSettings.setUser(securityProvider.getUser());
        }

        //Set the locale
        if (globalSettings.getLocale() == null || locale != null) {

            // Written globally when no locale is set yet, or when this tag names one explicitly.
            // The request attribute is updated so the body picks it up.
            logger.trace("Setting locale globally to: {}", getLocale().getLanguage());
            globalSettings.setLocale(getLocale());

            //Update the renretia settings
            getJspContext().setAttribute("renretia", globalSettings, PageContext.REQUEST_SCOPE);
        }

        //Call the tag body (this will add in all the settings from child tags)
        if (getJspBody() != null) getJspBody().invoke(null);

        //Do the execution
        if (isParallel() && responseTags.size() > 0) {

            // One thread per queued tag, e.g. 4 response tags give 4 threads. The pool lives only
            // for this call and is shut down in finally.
            ExecutorService executor = Executors.newFixedThreadPool(responseTags.size());

            try {

                //Invoke all response tags.
                for (Future<ResponseTag> res : executor.invokeAll(responseTags)) {

                    if (res != null) {

                        // The result is unused. get() waits for each task and surfaces its failure
                        // as ExecutionException.
                        res.get();
                    }
                }

            } catch (InterruptedException e) {

                // Interruption and task failure are both reported as IOException wrapping the
                // cause.
                throw new IOException("Parallel execution of ResponseTag failed", e);

            } catch (ExecutionException e) {

                throw new IOException("Parallel execution of ResponseTag failed", e);

            } finally {

                //Shutdown the executor
                executor.shutdown();
            }

            logger.trace("Done executing all ResponseTags");
        }
    }

    /**
     * @return true to run all ResponseTag in parallel.
     */
    public boolean isParallel() {
        return parallel;
    }

    /**
     * @param parallel true to run all ResponseTag in parallel.
     */
    public void setParallel(final boolean parallel) {
        this.parallel = parallel;
    }

    /**
     * Adding a new ResponseTag to the context.
     *
     * @param responseTag The response tag to add.
     */
    public void addResponseTag(final ResponseTag responseTag) {

        // Only queued here. The tag runs in execute after the body completes.
        responseTags.add(new ResponseTagCommand(responseTag));
    }

    @Override
    public void setDynamicAttribute(final String uri, final String name, final Object value) throws JspException {

        // Every undeclared attribute, whatever its namespace, goes into this tag's settings and is
        // merged into the global context on render.
        settings.put(name, value);
    }

    /**
     * Simply wraps a ResponseTag for parallel execution by RenreTiaTag
     */
    public static final class ResponseTagCommand implements Callable<ResponseTag> {

        /**
         * The response tag to execute.
         */
        private ResponseTag tag;

        /**
         * Construct with the response tag to execute.
         *
         * @param tag The response tag.
         */
        public ResponseTagCommand(final ResponseTag tag) {
            this.tag = tag;
        }

        @Override
        public ResponseTag call() throws Exception {

            //Execute the ResponseTag
            logger.trace("Parallel execution of ResponseTag [" + tag.getClass() + "]");
            // Runs on a pool thread, not the request thread.
            tag.execute(true);
            return tag;
        }
    }
}
