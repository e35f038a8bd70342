/*
 * JAX-RS resource that turns a reported click into a ClickEvent on the bus. It checks url, then
 * builds the event from the url, the current user if a SecurityProvider is bound, and the
 * request's context. It copies the other parameters onto the event, builds the query from the URL
 * parameters through JAXUtils and QueryFactory, and posts the event. Nothing is posted when
 * validation fails.
 */
package renretia.activity.service.rest;

import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import renretia.http.event.ClickEvent;
import renretia.http.filter.RenretiaContextProvider;
import renretia.search.QueryFactory;
import renretia.security.SecurityProvider;
import renretia.service.rest.util.JAXUtils;

/**
 * Records a click that the page reports itself (e.g. on a link it does not send through the
 * tracked redirect): POST with the URL parameters url (required), offset, pos, type, id, label,
 * platform and the parameters of the query the link was shown for. The click is posted as a
 * ClickEvent of the current user; the answer is empty (204), or 400 without a url or with an
 * offset or position that is not a number.
 */
@Path(ClickEventResource.SERVICE_URL)
public class ClickEventResource {

    public static final String SERVICE_URL = "/core/services/activity/click";

    @Inject
    private EventBus eventBus;

    @Inject
    private QueryFactory queryFactory;

    /**
     * Optional, so the field stays null when no SecurityProvider is bound, and clicks are then
     * recorded without a user.
     */
    @Inject(optional = true)
    private SecurityProvider securityProvider;

    @Inject
    private RenretiaContextProvider renretiaContextProvider;

    @POST
    public Response click(@Context HttpServletRequest request, @Context HttpServletResponse response, @Context UriInfo uriInfo,
                          @QueryParam("url") String url, @QueryParam("offset") String offset, @QueryParam("pos") String pos,
                          @QueryParam("type") String type, @QueryParam("id") String id, @QueryParam("label") String label,
                          @QueryParam("platform") String platform) {
        // Checked first, so a call without a url builds no context and posts nothing.
        if (url == null) {
            return Response.status(Response.Status.BAD_REQUEST).build();
        }

        ClickEvent event = new ClickEvent(url, securityProvider != null ? securityProvider.getUser() : null,
                renretiaContextProvider.getContext(request, response));
        // Both numbers are parsed before the post, so a bad one ends the call with 400 and no
        // event.
        event.setOffset(number(offset));
        event.setPos(number(pos));
        event.setType(type);
        event.setId(id);
        event.setLabel(label);
        event.setPlatform(platform);
        event.setQuery(queryFactory.fromParameters(JAXUtils.getQueryParameters(uriInfo)));

        // The 204 below does not depend on what the subscribers do with the event.
        eventBus.post(event);
        return Response.noContent().build();
    }

    /**
     * @return the number, or -1 (unknown) when absent
     */
    private static long number(String value) {
        try {
            // E.g. "3" gives 3 and null gives -1, while "3a" throws NumberFormatException, which
            // is turned into a 400 answer.
            return value != null ? Long.parseLong(value) : -1;
        } catch (NumberFormatException e) {
            throw new WebApplicationException(Response.Status.BAD_REQUEST);
        }
    }
}
