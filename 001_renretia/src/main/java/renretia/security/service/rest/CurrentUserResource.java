/*
 * JAX-RS resource that returns the user of the injected SecurityProvider at GET
 * /core/services/security/user; turning that User into JSON is left to the JAX-RS provider.
 */
package renretia.security.service.rest;

import com.google.inject.Inject;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import renretia.model.auth.User;
import renretia.security.SecurityProvider;

/**
 * The current user as JSON (id, name, domain and roles). Bound when security.webservice-enabled
 * is true; with no known user the answer is empty (204).
 */
@Path(CurrentUserResource.SERVICE_URL)
public class CurrentUserResource {

    public static final String SERVICE_URL = "/core/services/security/user";

    @Inject
    private SecurityProvider securityProvider;

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public User getUser() {
        // A null user becomes a 204 No Content, as JAX-RS does for a null entity.
        return securityProvider.getUser();
    }
}
