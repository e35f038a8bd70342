/*
 * Module registered with HIGHEST priority; its configure step binds ProjectResource into the
 * injector and logs that loading finished, keeping no state of its own.
 */
package renretia.app;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.AbstractRenreTiaModule;
import renretia.RenreTiaModule;
import renretia.app.project.ProjectResource;

public class AppModule extends AbstractRenreTiaModule {

    private static final Logger logger = LoggerFactory.getLogger(AppModule.class);

    public AppModule() {
        super(RenreTiaModule.Priority.HIGHEST);
    }

    @Override
    protected void configure() {
        bind(ProjectResource.class);
        logger.info("Application Module loaded!");
    }
}
