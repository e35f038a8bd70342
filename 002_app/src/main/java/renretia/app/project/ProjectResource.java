/*
 * Serves GET /project/{id}, which turns the bundled search app project into a downloadable zip
 * named after the id. The request unpacks the base project into a fresh temp directory, copies the
 * standalone webapp and config into it, packs it, then streams the resulting zip. Every failure,
 * including a blank id or a thrown exception, becomes a 500 response carrying a JSON
 * WebServiceMessage.
 */
package renretia.app.project;

import com.google.inject.Inject;

import java.io.File;
import java.nio.file.Paths;

import javax.activation.MimetypesFileTypeMap;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.service.rest.WebServiceMessage;

@Path(ProjectResource.SERVICE_URL)
public class ProjectResource {

    private static final Logger logger = LoggerFactory.getLogger(ProjectResource.class);

    public final static String SERVICE_URL = "/project";

    private static MimetypesFileTypeMap mimeTypesMap = new MimetypesFileTypeMap();

    @Inject
    private ProjectService projectService;

    /**
     * Generates a generic search app project that can be downloaded as a zip file
     *
     * @param appId Ideally would be the itemId of the app being inspected
     */
    @GET
    @Path("{id}")
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    public Response download(@PathParam(value = "id") String appId) {
        if (appId == null || appId.isEmpty()) {
            return errorMessage("Unable to download app as a project as the app ID is not defined.");
        }

        File projectDir;

        try {
            logger.debug("Unpacking project zip");
            projectDir = projectService.unpack();

            logger.debug("Updating project zip");
            projectService.update(projectDir.toString());

            logger.debug("Packing project zip");
            projectService.pack(projectDir, appId);

            // pack writes the archive beside the renamed project inside the temp directory, so the
            // id demo is looked up as <tmp>/<uuid>/demo.zip.
            File projectZip = Paths.get(projectDir.toString(), appId + ".zip").toFile();
            if (projectZip != null && projectZip.exists()) {
                Response.ResponseBuilder rb = Response.ok(projectZip);
                // The content type is guessed from the file name by the activation MIME map.
                rb.type(mimeTypesMap.getContentType(projectZip));
                rb.header("Content-Disposition", "attachment; filename=\"" + projectZip.getName() + "\"");
                return rb.build();
            }

            return errorMessage("Error downloading project: unable to find project ZIP-file at " + projectZip);
        } catch (Exception ex) {
            // The exception message becomes the response text, so its wording is what the client
            // sees.
            return errorMessage(ex.getMessage());
        }
    }

    private Response errorMessage(String message) {
        return Response.serverError().type(MediaType.APPLICATION_JSON)
                .entity(new WebServiceMessage(message)).build();
    }

}
