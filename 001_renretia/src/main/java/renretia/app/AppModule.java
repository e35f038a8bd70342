package renretia.app;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.AbstractRenreTiaModule;
import renretia.RenreTiaModule;
import renretia.app.project.ProjectResource;

public class AppModule extends AbstractRenreTiaModule {

	private static final Logger logger = LoggerFactory.getLogger(AppModule.class);

	public AppModule() {
		// Registers this module at the highest module priority.
		super(RenreTiaModule.Priority.HIGHEST);
	}

	@Override
	protected void configure() {
		// Binds ProjectResource so the injector can create it.
		bind(ProjectResource.class);

        logger.info("Application Module loaded!");
	}

}
