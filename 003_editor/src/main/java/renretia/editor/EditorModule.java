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
 * Priority LOWEST is handed to the base module, which decides what it means for ordering.
 */
public class EditorModule extends AbstractRenreTiaModule {

    private static final Logger logger = LoggerFactory.getLogger(EditorModule.class);

    public EditorModule() {
        super(RenreTiaModule.Priority.LOWEST);
    }

    @Override
    protected void configure() {

        bind(FileService.class);
        bind(ConfigService.class);
        // Injecting PlatformDAO yields PlatformDAOImpl. The other bindings register each concrete
        // class as itself.
        bind(PlatformDAO.class).to(PlatformDAOImpl.class);

        bind(ConfigResource.class);
        bind(FileResource.class);
        bind(PlatformResource.class);

        logger.info("App editor module loaded");

    }

}
