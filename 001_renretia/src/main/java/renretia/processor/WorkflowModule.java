/*
 * Guice module that wires the workflow feature. It binds the processor service, the @Workflow
 * platform and WorkflowPlatform. Each Processor implementation found by ServiceLoader is bound
 * under a name equal to its full class name, and the module replaces the default
 * ConfiguredPlatformProvider with the workflow version. On shutdown it destroys the processor
 * provider before the base cleanup.
 */
package renretia.processor;

import com.google.inject.multibindings.OptionalBinder;
import com.google.inject.name.Names;

import java.util.ServiceLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.AbstractRenreTiaModule;
import renretia.RenreTiaApplication;
import renretia.conf.ConfiguredPlatformProvider;
import renretia.platform.Platform;
import renretia.platform.Workflow;
import renretia.platform.WorkflowPlatform;
import renretia.platform.conf.ConfiguredWorkflowPlatformProvider;

public class WorkflowModule extends AbstractRenreTiaModule {

    private static final Logger logger = LoggerFactory.getLogger(WorkflowModule.class);

    @Override
    protected void configure() {

        bind(ProcessorService.class).to(ProcessorServiceImpl.class);
        bind(Platform.class).annotatedWith(Workflow.class).to(WorkflowPlatform.class);
        bind(WorkflowPlatform.class);

        logger.info("Binding Processor classes...");

        // Bind every processor found by the ServiceLoader under its class name
        for (Processor processor : ServiceLoader.load(Processor.class)) {
            logger.info("> " + processor.getClass().getName());
            bind(Processor.class).annotatedWith(Names.named(processor.getClass().getName())).to(processor.getClass());
        }

        logger.info("Done binding Processor classes!");

        bind(ConfiguredProcessorProvider.class);
        bind(ConfiguredSequenceProvider.class);

        // OptionalBinder.setBinding overrides any default binding for this provider elsewhere in
        // the application.
        OptionalBinder.newOptionalBinder(binder(), ConfiguredPlatformProvider.class)
                .setBinding()
                .to(ConfiguredWorkflowPlatformProvider.class);

        logger.info("Processor Module loaded!");
    }

    @Override
    public void destroy() {
        logger.info("Shutting down...");
        // Uses the application's injector, so it must run while that injector is still available.
        RenreTiaApplication.getInstance().getInjector().getInstance(ConfiguredProcessorProvider.class).destroy();
        super.destroy();
    }
}
