package renretia.editor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.AbstractRenreTiaModule;
import renretia.RenreTiaModule;
import renretia.editor.service.io.config.ConfigService;
import renretia.editor.service.io.file.FileService;
import renretia.editor.service.persistence.PlatformDAO;
import renretia.editor.service.persistence.PlatformDAOImpl;
import renretia.editor.service.rest.PlatformResource;
import renretia.editor.service.rest.content.config.ConfigResource;
import renretia.editor.service.rest.content.file.FileResource;

/**
 * This module configures the file and config services, the
 * {@linkplain renretia.editor.service.persistence.PlatformDAO Platform Data Access Object}
 * and the REST resources of the editor
 *
 */
public class EditorModule extends AbstractRenreTiaModule {

    private static final Logger logger = LoggerFactory.getLogger(EditorModule.class);

    public EditorModule() {
    	super(RenreTiaModule.Priority.LOWEST);
    }

    @Override
    protected void configure() {

        // An untargeted binding makes the concrete class itself injectable, so the injector builds
        // it and supplies its dependencies.
        bind(FileService.class);
        bind(ConfigService.class);
        // Every PlatformDAO injection point receives a PlatformDAOImpl.
        bind(PlatformDAO.class).to(PlatformDAOImpl.class);

        // The REST resources are bound so the injector creates them with their services injected.
        bind(ConfigResource.class);
        bind(FileResource.class);
        bind(PlatformResource.class);

        logger.info("App editor module loaded");
    }
}
