/*
 * Generic REST resource over a ContentService that addresses content by a slash-separated path and
 * splits it into segments for the service. PUT overwrites content at a path with an uploaded
 * multipart file. POST builds the path from a parent, a name and an optional suffix. GET reads a
 * handle, runs each of the service's analysers over it and returns it as JSON. Write results map
 * to 200 or 500, with the status itself as the body.
 */
package renretia.editor.service.rest.content;

import com.sun.jersey.multipart.FormDataParam;

import java.io.InputStream;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.editor.content.ContentHandle;
import renretia.editor.service.io.ContentService;
import renretia.editor.service.rest.WebServiceMessage;

/**
 * Serves front-end content from a content service. Each request to get content must analyse it for further processing
 *
 */
public abstract class AbstractContentResource<C extends ContentService<H>, H extends ContentHandle> {

    private static final Logger logger = LoggerFactory.getLogger(AbstractContentResource.class);

    protected C service;

    public AbstractContentResource(C service) {
        this.service = service;
    }

    @PUT
    @Path("/{path: .+}")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces({ MediaType.APPLICATION_JSON })
    public Response update(@FormDataParam("file") InputStream uploadedInputStream, @PathParam("path") String path) throws Exception {

        logger.debug("Writing to content at {}", path);

        // The path pattern spans several segments, so css/main.css arrives whole and is split into
        // ["css","main.css"].
        boolean success = service.write(uploadedInputStream, path.split("/"));

        // The body is the Status value itself, not a WebServiceMessage.
        Response.Status status = success ? Response.Status.OK : Response.Status.INTERNAL_SERVER_ERROR;
        return Response.status(status).entity(status).build();
    }

    @POST
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces({ MediaType.APPLICATION_JSON })
    public Response create(@FormDataParam("file") InputStream uploadedInputStream,
                                  @FormDataParam("parent_path") String parentPath,
                                  @FormDataParam("name") String name,
                                  @FormDataParam("suffix") String suffix) throws Exception {

        // A missing or empty suffix leaves the name unchanged; the name main with the suffix css
        // gives main.css.
        String nameWithSuffix = (suffix != null && suffix.length() > 0) ? name + "." + suffix : name;
        logger.debug("Creating new content {} under parent {}", nameWithSuffix, parentPath);

        // With the parent css this becomes "css/main.css" and then the segments
        // ["css","main.css"].
        String[] path = (parentPath + "/" + nameWithSuffix).split("/");

        boolean success = service.write(uploadedInputStream, path);

        Response.Status status = success ? Response.Status.OK : Response.Status.INTERNAL_SERVER_ERROR;
        return Response.status(status).entity(status).build();
    }

    @GET
    @Path("/{path: .+}")
    @Produces({ MediaType.APPLICATION_JSON })
    public Response get(@PathParam("path") String path) throws Exception {

        logger.debug("Reading file resource at {}", path);

        // Read the resource
        H handle = service.read(path.split("/"));

        // I can't find anything
        if (handle == null) {
            // A null handle becomes 404; FileService returns null for missing, out-of-root or
            // unreadable paths.
            return Response.status(Response.Status.NOT_FOUND)
                    .entity(new WebServiceMessage("We couldn't find any file at " + path)).build();
        }

        // Else analyse and wrap it
        service.getAnalysers().forEach(analyser -> {analyser.process(handle);});

        // Give it back to the client
        return Response.ok(handle).build();
    }
}
