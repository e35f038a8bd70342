/*
 * Whenever a platform is set, the tag takes a new WorkflowPlatform from the injected provider,
 * wraps the given platform in it and passes the wrapper to the superclass. addProcessor then adds
 * processors to that same wrapper, so it must be called after setPlatform.
 */
package renretia.platform.ui.jsp.tags;

import com.google.inject.Inject;
import com.google.inject.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.platform.Platform;
import renretia.platform.WorkflowPlatform;
import renretia.processor.Processor;
import renretia.ui.jsp.tag.platform.GenericPlatformTag;

/**
 * A platform tag that hands its superclass a WorkflowPlatform wrapped around whatever platform it
 * is given. The processor tags in its body add their processors to that workflow, which runs
 * around the search made once the body is done.
 */
public class WorkflowPlatformTag extends GenericPlatformTag {

    private static final Logger logger = LoggerFactory.getLogger(WorkflowPlatformTag.class);

    @Inject
    private Provider<WorkflowPlatform> workflowPlatformProvider;

    private WorkflowPlatform workflowPlatform;

    @Override
    public void setPlatform(Platform platform) {
        // A new workflow for every setPlatform call, so processors added for an earlier platform
        // are not carried over.
        workflowPlatform = workflowPlatformProvider.get();
        workflowPlatform.setPlatform(platform);

        if (logger.isDebugEnabled()) logger.debug("Wrapping platform [" + platform.getName() + "] with WorkflowPlatform");

        super.setPlatform(workflowPlatform);
    }

    /**
     * @param processor a processor to run in the workflow of this tag's platform
     */
    public void addProcessor(Processor processor) {
        // workflowPlatform is null until setPlatform has run, so processors can only be added
        // after it.
        workflowPlatform.addProcessor(processor);
    }
}
