/*
 * PUT endpoint that passes its JSON settings map unchanged to FusionApiConfigurationService in a
 * single call. Any exception is turned into a 500 that includes the exception's message. Batch
 * events are posted in a finally block, so the write is announced whether it succeeded or failed.
 */
package renretia.fusion;

import com.google.inject.Inject;

import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.app.inspection.service.FusionApiConfigurationService;
import renretia.editor.service.io.config.ConfigService;
import renretia.service.rest.WebServiceMessage;

/**
 * REST endpoint that sets where and as whom the app reaches Fusion (services.api.fusion): protocol,
 * host, port, and optionally the user and password of a service account.
 */
@Path(FusionConfigurationResource.SERVICE_URL)
public class FusionConfigurationResource {

    private static final Logger logger = LoggerFactory.getLogger(FusionConfigurationResource.class);

    public final static String SERVICE_URL = "/fusion/configuration";

    @Inject
    private FusionApiConfigurationService fusionApiConfigurationService;

    @Inject
    private ConfigService configService;

    /**
     * @param configuration e.g. {"protocol": "http", "host": "localhost", "port": "8764", "user": "admin", "password": "..."}
     * @return 200 with no body, or 500 with a message
     */
    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response configure(Map<String, Object> configuration) {
        // Refused before the try, so an empty request neither writes nor posts events.
        if (configuration == null || configuration.isEmpty()) {
            return errorMessage("Unable to configure the Fusion API as no settings were given.");
        }

        try {
            // Which keys are read, and whether user and password may be missing, is up to the
            // writer; nothing is checked here.
            fusionApiConfigurationService.write(configuration);
            return Response.ok().build();
        } catch (Exception ex) {
            logger.error("Unable to configure the Fusion API", ex);
            // The caller sees the exception's message after a fixed prefix; the full exception
            // goes only to the log.
            return errorMessage("Unable to configure the Fusion API: " + ex.getMessage());
        } finally {
            // Written in batch mode: the running app hears of the file now.
            configService.postBatchEvents();
        }
    }

    /**
     * Same 500 shape as the other setup endpoints: JSON type with a WebServiceMessage body.
     */
    private Response errorMessage(String message) {
        return Response.serverError().type(MediaType.APPLICATION_JSON).entity(new WebServiceMessage(message)).build();
    }
}
