/*
 * Generic JSON REST resource that maps GET, POST and PUT onto a BasicDAO's get, create and update.
 * Subclasses supply the DAO and the path and may override validate. Request bodies are checked for
 * null, validated and then passed on, and failures become HTTP statuses carrying a
 * WebServiceMessage.
 */
package renretia.editor.service.rest;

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

import renretia.editor.service.persistence.BasicDAO;

public abstract class AbstractWebserviceResource<T, D extends BasicDAO<T>> {

    /**
     * Static and named after the base class, so every subclass logs under this one logger.
     */
    protected static final Logger logger = LoggerFactory.getLogger(AbstractWebserviceResource.class);

    protected D service;

    public AbstractWebserviceResource(D service) {
        this.service = service;
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/{id}")
    public Response get(@PathParam("id") String id) {
        // A null entity from the DAO is answered with 404 instead of an empty body.
        T entity = service.get(id);
        return (entity == null) ?
                Response.status(Response.Status.NOT_FOUND).build() :
                Response.status(Response.Status.OK).entity(entity).build();
    }

    @POST
    @Consumes({ MediaType.APPLICATION_JSON})
    @Produces({ MediaType.APPLICATION_JSON})
    public Response create(T entity) {
        // A missing request body gets 403 with a message before validate or the DAO run.
        if (entity == null) {
            return Response.status(Response.Status.FORBIDDEN).entity(new WebServiceMessage("Missing parameters.")).build();
        }

        // Exceptions from validate or the DAO become a 500 with a generic message, and the cause
        // goes only to the log.
        try {
            validate(entity);

            return Response.status(Response.Status.OK).entity(service.create(entity)).build();
        } catch (Exception e) {
            logger.error("Error when creating new entity", e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(new WebServiceMessage("Error when creating new entity")).build();
        }
    }

    @PUT
    @Path("/{path}")
    @Consumes({ MediaType.APPLICATION_JSON})
    @Produces({ MediaType.APPLICATION_JSON})
    public Response update(T entity) {

        if (entity == null) {
            return Response.status(Response.Status.FORBIDDEN).entity(new WebServiceMessage("Missing parameters.")).build();
        }

        try {
            validate(entity);

            return Response.status(Response.Status.OK).entity(service.update(entity)).build();
        } catch (Exception e) {
            logger.error("Error when creating new entity", e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(new WebServiceMessage("Error when creating new entity")).build();
        }
    }

    /**
     * By default every entity is accepted; an override rejects one by throwing, which create and
     * update answer with 500.
     */
    protected void validate(T entity) throws Exception {}
}
