/*
 * Exposes platform configurations under /admin/platforms through the generic get, create and
 * update handlers, using an injected PlatformDAO.
 */
package renretia.editor.service.rest;

import com.google.inject.Inject;

import javax.ws.rs.Path;

import renretia.editor.model.PlatformConfiguration;
import renretia.editor.service.persistence.PlatformDAO;

/**
 * REST implementation for the Platform API
 *
 */
@Path(PlatformResource.ENTRY_PATH)
public class PlatformResource extends AbstractWebserviceResource<PlatformConfiguration, PlatformDAO> {

    public static final String ENTRY_PATH = "/admin/platforms";

    @Inject
    public PlatformResource(PlatformDAO service) {
        super(service);
    }
}
