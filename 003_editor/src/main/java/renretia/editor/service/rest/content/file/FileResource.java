/*
 * Maps file content onto JAX-RS at the admin files path by handing a Guice-injected FileService to
 * the generic content resource, typed with FileHandle.
 */
package renretia.editor.service.rest.content.file;

import com.google.inject.Inject;

import javax.ws.rs.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.editor.content.file.FileHandle;
import renretia.editor.service.io.file.FileService;
import renretia.editor.service.rest.content.AbstractContentResource;

@Path(FileResource.ENTRY_PATH)
public class FileResource extends AbstractContentResource<FileService, FileHandle> {

    private static final Logger logger = LoggerFactory.getLogger(FileResource.class);

    public static final String ENTRY_PATH = "/admin/files";

    @Inject
    public FileResource(FileService fileService) {
        super(fileService);
    }
}
