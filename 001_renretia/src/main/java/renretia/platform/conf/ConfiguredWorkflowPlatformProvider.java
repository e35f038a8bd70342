/*
 * A singleton that adds nothing to ConfiguredPlatformProvider. Its Guice-injected constructor
 * passes the Injector and the Fig straight to the superclass, so lookups behave exactly as they do
 * there.
 */
package renretia.platform.conf;

import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.Singleton;

import renretia.conf.ConfiguredPlatformProvider;
import renretia.fig.Fig;

/**
 * The platform provider bound when the workflow module is installed. A configuration naming
 * renretia.platform.Workflow gives a {@link renretia.platform.WorkflowPlatform}; its "platform"
 * value names the wrapped platform, resolved through this provider, and its "workflow" value lists
 * the processors.
 */
@Singleton
public class ConfiguredWorkflowPlatformProvider extends ConfiguredPlatformProvider {

    @Inject
    public ConfiguredWorkflowPlatformProvider(Injector injector, Fig fig) {
        super(injector, fig);
    }

}
