/*
 * A JSP tag that looks up a processor by its name and the dynamic attributes collected on the tag,
 * and gives it the servlet request and response. It then either hands the processor to an
 * enclosing WorkflowPlatformTag or runs it at once on a payload. The payload is read from a
 * Processable parent in setParent, which the container calls before execute, and the processed
 * result is written back to that parent. Lookup and invocation failures are only logged; a
 * HaltTagExecutionException is the only case that stops the page.
 */
package renretia.processor.ui.jsp.tags;

import com.google.inject.Inject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.SkipPageException;
import javax.servlet.jsp.tagext.DynamicAttributes;
import javax.servlet.jsp.tagext.JspTag;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.model.Parameter;
import renretia.platform.ui.jsp.tags.WorkflowPlatformTag;
import renretia.processor.Processable;
import renretia.processor.Processor;
import renretia.processor.ProcessorService;
import renretia.ui.jsp.tag.HaltTagExecutionException;
import renretia.ui.jsp.tag.TagSupport;

public class ProcessorTag extends TagSupport implements DynamicAttributes {

    private static final Logger logger = LoggerFactory.getLogger(ProcessorTag.class);

    private ProcessorService processorService;
    private Object payload;
    private String name;

    /**
     * Each dynamic attribute adds one entry to this list, and nothing here checks for duplicates.
     */
    private final List<Parameter> parameters = new ArrayList<>();

    public ProcessorTag() {
        super(ProcessorTag.class);
    }

    @Override
    public void execute() throws JspException, IOException {

        // Declared outside the try so the NoSuchMethodException log can name the processor class,
        // or log null if the lookup itself failed.
        Processor processor = null;

        try {
            processor = processorService.getProcessor(name, parameters);
            processor.setParameterValue("request", ((PageContext) getJspContext()).getRequest());
            processor.setParameterValue("response", ((PageContext) getJspContext()).getResponse());

            // if the parent tag is a platform tag let's add the processor to the parent tag's platform
            if (getParent() instanceof WorkflowPlatformTag) {
                ((WorkflowPlatformTag) getParent()).addProcessor(processor);
            } else {
                // the processor is executed immediately on the payload
                payload = processorService.run(payload, processor);

                // Only reached outside a platform tag; the result replaces the parent's payload so
                // later tags under the same parent see it.
                if (getParent() instanceof Processable) {
                    ((Processable) getParent()).setPayload(payload);
                }

            }

        } catch (NoSuchMethodException nsme) {
            logger.warn(name + " on " + (processor != null ? processor.getClass().getSimpleName() : null) + " does not implement required method 'process(" + (payload != null ? payload.getClass().getSimpleName() : null) + " payload)'");
        } catch (HaltTagExecutionException hte) {
            // Converting the halt into a SkipPageException makes the JSP container stop evaluating
            // the rest of the page.
            throw new SkipPageException("All further tag rendering halted by processor");
        } catch (Exception e) {
            logger.error("Failed to invoke Processor", e);
        }
    }

    @Override
    public void setParent(JspTag parent) {

        super.setParent(parent);

        // With a parent that is not Processable, payload stays null and the processor runs on
        // null.
        if (parent instanceof Processable) {
            payload = ((Processable) parent).getPayload();
        }

    }

    @Inject
    public void setProcessorService(ProcessorService processorService) {
        this.processorService = processorService;
    }

    public void setName(String className) {
        name = className;
    }

    @Override
    public void setDynamicAttribute(String uri, String name, Object value) throws JspException {
        addParameter(new Parameter<>(name, value));
    }

    public void addParameter(Parameter parameter) {
        parameters.add(parameter);
    }

}
