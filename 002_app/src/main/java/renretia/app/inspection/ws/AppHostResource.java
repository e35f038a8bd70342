/*
 * GET endpoint that returns the app host as a JSON object of host and port, read from
 * AppHostService under that service's HOST and PORT key names. Any exception from either read
 * turns the whole answer into a 500 carrying a fixed message.
 */
package renretia.app.inspection.ws;

import com.google.inject.Inject;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.app.inspection.service.AppHostService;
import renretia.service.rest.WebServiceMessage;

/**
 * REST endpoint that tells where the app's host, the Fusion server of services.api.fusion, is.
 */
@Path(AppHostResource.SERVICE_URL)
public class AppHostResource {

    private static final Logger logger = LoggerFactory.getLogger(AppHostResource.class);

    public final static String SERVICE_URL = "/app/host";

    @Inject
    private AppHostService appHostService;

    /**
     * @return 200 with {"host": ..., "port": ...}, or 500 with a message when no host is configured
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response host() {
        try {
            // LinkedHashMap keeps host before port in the JSON output.
            Map<String, Object> host = new LinkedHashMap<>();
            host.put(appHostService.HOST, appHostService.getHost());
            host.put(appHostService.PORT, appHostService.getPort());
            return Response.ok(host).build();
        } catch (Exception ex) {
            logger.error("Unable to read the app host", ex);
            return Response.serverError().type(MediaType.APPLICATION_JSON)
                    .entity(new WebServiceMessage("Unable to find the app host: check the configuration services.api.fusion")).build();
        }
    }
}
