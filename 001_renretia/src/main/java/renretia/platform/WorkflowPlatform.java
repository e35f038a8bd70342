/*
 * Wraps another platform and runs configured processors around each call to it. search sends the
 * query through query processors, delegates, marks the response as coming from this wrapper, then
 * sends it through response processors. store and update send the items through content processors
 * before delegating. The wrapped platform and the processor list are both resolved lazily from the
 * "platform" and "workflow" parameters on first use. For each phase, the processors of the
 * matching type are gathered into a Sequence, which ProcessorService runs in list order.
 */
package renretia.platform;

import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.conf.ConfiguredPlatformProvider;
import renretia.model.Content;
import renretia.model.Parameter;
import renretia.model.Query;
import renretia.model.Response;
import renretia.processor.ContentProcessor;
import renretia.processor.Processor;
import renretia.processor.ProcessorService;
import renretia.processor.QueryProcessor;
import renretia.processor.ResponseProcessor;
import renretia.processor.Sequence;
import renretia.util.TypeIterator;

@Workflow
public class WorkflowPlatform extends AbstractPlatform implements WrapperPlatform {

    private static final Logger logger = LoggerFactory.getLogger(WorkflowPlatform.class);
    public static final String PLATFORM = "platform";
    public static final String WORKFLOW = "workflow";

    /**
     * Wrapped platform; set directly or resolved once by getPlatform, and that result is reused by
     * later calls.
     */
    private Platform platform;
    private ProcessorService processorService;
    private ConfiguredPlatformProvider platformProvider;

    /**
     * One list holds processors of every kind; each phase picks out only the ones of its own type.
     */
    private List<Processor> workflow;

    @Inject
    public WorkflowPlatform(ProcessorService processorService, ConfiguredPlatformProvider platformProvider, EventBus eventBus) {
        super(eventBus);
        this.processorService = processorService;
        this.platformProvider = platformProvider;
        workflow = new ArrayList<>();
    }

    @Override
    public void setPlatform(Platform platform) {
        this.platform = platform;
    }

    @Override
    public Platform getPlatform() {
        // Resolves only when nothing was set and the parameter exists; otherwise the current value
        // is returned, which may be null.
        if (platform == null && hasParameter(PLATFORM)) {
            platform = platformProvider.get(getParameterStringValue(PLATFORM));
        }

        return platform;
    }

    public List<Processor> getWorkflow() {
        return workflow;
    }

    public void setWorkflow(List<Processor> workflow) {
        this.workflow = workflow;
    }

    public void addProcessor(Processor processor) {
        workflow.add(processor);
    }

    @Override
    public Response search(Query query) throws PlatformException {
        Platform platform = getPlatform();

        final List<Parameter> queryParameters = query.getOtherParameters().getParameterList();

        // The same query parameters are later handed to each processor built for the workflow.
        if (logger.isDebugEnabled()) logger.debug("Instantiating processors with {} dynamic parameters", queryParameters.size());

        // Run any query processors
        query = runQueryProcessors(queryParameters, query);

        Response response = platform.search(query);
        // Set after delegation so the response names this wrapper, not the inner platform.
        response.setPlatform(this);

        // Run response processors
        response = runResponseProcessors(queryParameters, response);

        return response;
    }

    private Query runQueryProcessors(List<Parameter> parameters, Query query) {
        return runProcessors(getWorkflow(parameters, QueryProcessor.class), query);
    }


    private <T> Sequence<T> getWorkflow(List<Parameter> parameters, Class<? extends Processor<T>> processorClass) {
        // Built only while the list is empty, so processors set or added beforehand win, and the
        // parameters of the first call that builds it stay applied to later calls. Example: "a,b"
        // splits into lookups of "a" and "b"; names are used exactly as split, without trimming.
        if (workflow.isEmpty() && hasParameter(WORKFLOW)) {
            String[] processorNames = getParameterStringValue(WORKFLOW).split(",");
            workflow = new ArrayList<>(processorNames.length);

            for (String name : processorNames) {
                try {
                    if (logger.isDebugEnabled()) logger.debug("Adding processor {} to workflow", name);
                    workflow.add(processorService.getProcessor(name, parameters));
                } catch (Exception e) {
                    // Any lookup failure becomes an INVALID_CONFIGURATION error that names the
                    // processor.
                    throw new PlatformException(PlatformException.Type.INVALID_CONFIGURATION, this, e, "Unable to instantiate processor named " + name);
                }
            }
        }


        // Keeps only the entries that TypeIterator yields for processorClass, in list order.
        TypeIterator<? extends Processor<T>> processors = new TypeIterator<>(workflow, processorClass);
        // The sequence is named after the phase type, for example "QueryProcessor" or
        // "ResponseProcessor".
        Sequence<T> workflowProcessors = new Sequence<>(processorClass.getSimpleName());

        while (processors.hasNext()) {
            workflowProcessors.add(processors.next());
        }

        return workflowProcessors;
    }

    private <T> T runProcessors(Sequence<T> sequence, T payload) {
        return processorService.run(sequence, payload);
    }

    private Response runResponseProcessors(List<Parameter> parameters, Response response) {
        return runProcessors(getWorkflow(parameters, ResponseProcessor.class), response);
    }

    @Override
    public void store(Content... items) throws PlatformException {
        // No parameters are passed here, so a workflow first built by store gets no per-query
        // parameters. The processed list is converted back to an array for the wrapped platform.
        getPlatform().store(runContentProcessors(null, Arrays.asList(items)).toArray(new Content[0]));
    }

    @Override
    public void update(Content... items) throws PlatformException {
        getPlatform().update(runContentProcessors(null, Arrays.asList(items)).toArray(new Content[0]));
    }

    private List<Content> runContentProcessors(List<Parameter> parameters, List<Content> contents) {

        return runProcessors(getWorkflow(parameters, ContentProcessor.class), contents);
    }

    @Override
    public String getName() {
        if (name == null) {
            // Reads the field directly, so no lazy lookup happens here; the inner name is used
            // only if a platform is already set.
            return platform != null ? platform.getName() : super.getName();
        }

        return name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof WorkflowPlatform)) return false;
        if (!super.equals(o)) return false;

        WorkflowPlatform that = (WorkflowPlatform) o;

        // Equality and hashCode both include the lazily filled platform and workflow, so their
        // results can change after the first search, store or update.
        if (platform != null ? !platform.equals(that.platform) : that.platform != null) return false;
        if (processorService != null ? !processorService.equals(that.processorService) : that.processorService != null)
            return false;
        if (platformProvider != null ? !platformProvider.equals(that.platformProvider) : that.platformProvider != null)
            return false;
        return workflow != null ? workflow.equals(that.workflow) : that.workflow == null;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (platform != null ? platform.hashCode() : 0);
        result = 31 * result + (processorService != null ? processorService.hashCode() : 0);
        result = 31 * result + (platformProvider != null ? platformProvider.hashCode() : 0);
        result = 31 * result + (workflow != null ? workflow.hashCode() : 0);
        return result;
    }
}
