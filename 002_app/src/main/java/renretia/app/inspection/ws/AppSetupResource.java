/*
 * PUT endpoint that applies one JSON object of settings through several writers in a fixed order,
 * all sharing the same map. Platform and app configuration are always called and decide for
 * themselves what to write. The other writers run only when their keys are present. Whatever the
 * outcome after the empty check, ConfigService's batch events are posted at the end, so every file
 * written is announced at once.
 */
package renretia.app.inspection.ws;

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

import renretia.app.inspection.service.AppConfigurationService;
import renretia.app.inspection.service.AppJsModifier;
import renretia.app.inspection.service.MessageProducerConfigurationService;
import renretia.app.inspection.service.PlatformConfigurationService;
import renretia.app.inspection.service.SearchHTMLModifier;
import renretia.app.inspection.service.SecurityConfigurationService;
import renretia.app.inspection.service.ThemeModifier;
import renretia.editor.service.io.config.ConfigService;
import renretia.service.rest.WebServiceMessage;

/**
 * REST endpoint that sets the app up from one JSON object of settings: the platform, security,
 * signals and app configuration are written, then the theme, the search page and app.js are
 * changed, each only when the settings carry what it writes or changes.
 */
@Path(AppSetupResource.SERVICE_URL)
public class AppSetupResource {

    private static final Logger logger = LoggerFactory.getLogger(AppSetupResource.class);

    public final static String SERVICE_URL = "/app/setup";

    @Inject
    private PlatformConfigurationService platformConfigurationService;

    @Inject
    private SecurityConfigurationService securityConfigurationService;

    @Inject
    private MessageProducerConfigurationService messageProducerConfigurationService;

    @Inject
    private AppConfigurationService appConfigurationService;

    @Inject
    private ThemeModifier themeModifier;

    @Inject
    private SearchHTMLModifier searchHTMLModifier;

    @Inject
    private AppJsModifier appJsModifier;

    /**
     * Used only to post the batch events once all writers are done.
     */
    @Inject
    private ConfigService configService;

    /**
     * @param setup e.g. {"platform": "fusion", "fusion-app": "demo", "query-profile": "demo", "realm": "native",
     *              "app_id": "demo", "color": "#336699", "facet_list": "...", "result_list": "...",
     *              "application_name": "Demo"}
     * @return 200 with no body, or 500 with a message
     */
    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response setup(Map<String, Object> setup) {
        // A null or empty body is refused before the try, so no writer runs and no batch events
        // are posted on this path.
        if (setup == null || setup.isEmpty()) {
            return errorMessage("Unable to set up the app as no settings were given.");
        }

        try {
            // Each part is written only when the settings carry what it writes: a part given no
            // value would replace what is there with a default, a null or an empty value.
            platformConfigurationService.write(setup);
            // Either key alone is enough to rewrite the security configuration.
            if (setup.containsKey("realm") || setup.containsKey("session-timeout")) {
                securityConfigurationService.write(setup);
            }
            if (setup.containsKey("query-profile")) {
                messageProducerConfigurationService.write(setup);
            }
            appConfigurationService.write(setup);

            if (setup.containsKey("color")) {
                themeModifier.write(setup);
            }
            // Both lists are needed; a setup with only one of them leaves the search page
            // unchanged.
            if (setup.containsKey("facet_list") && setup.containsKey("result_list")) {
                searchHTMLModifier.write(setup);
            }
            if (setup.containsKey("application_name")) {
                appJsModifier.write(setup);
            }

            logger.debug("App set up");
            return Response.ok().build();
        } catch (Exception ex) {
            logger.error("Unable to set up the app", ex);
            return errorMessage("Unable to set up the app: " + ex.getMessage());
        } finally {
            // The configuration is written as one batch: the running app hears of each file now.
            configService.postBatchEvents();
        }
    }

    /**
     * 500 with a JSON WebServiceMessage, shared by the empty-body refusal and the failure path.
     */
    private Response errorMessage(String message) {
        return Response.serverError().type(MediaType.APPLICATION_JSON).entity(new WebServiceMessage(message)).build();
    }
}
