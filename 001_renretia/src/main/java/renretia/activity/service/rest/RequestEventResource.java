/*
 * JAX-RS resource that posts a RequestEvent for a reported page view and always answers 204. The
 * event is built from the request's context, with the current user added when one is present, and
 * from the path and page_title parameters, which may be null.
 */
package renretia.activity.service.rest;

import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import renretia.event.RequestEvent;
import renretia.http.filter.RenretiaContextProvider;
import renretia.http.model.RenretiaContext;
import renretia.security.SecurityProvider;

/**
 * Records a page view that the page reports itself: POST with the URL parameters path and
 * page_title. It is posted as a RequestEvent whose attributes are the request's context and the
 * current "user"; the answer is empty (204).
 */
@Path(RequestEventResource.SERVICE_URL)
public class RequestEventResource {

    public static final String SERVICE_URL = "/core/services/activity/request";

    @Inject
    private EventBus eventBus;

    /**
     * Optional injection: the field is null when no SecurityProvider is bound, and no user is then
     * set on the context.
     */
    @Inject(optional = true)
    private SecurityProvider securityProvider;

    @Inject
    private RenretiaContextProvider renretiaContextProvider;

    @POST
    public Response request(@Context HttpServletRequest request, @Context HttpServletResponse response,
                            @QueryParam("path") String path, @QueryParam("page_title") String pageTitle) {
        RenretiaContext context = renretiaContextProvider.getContext(request, response);
        if (securityProvider != null && securityProvider.getUser() != null) {
            context.setUser(securityProvider.getUser());
        }

        // No query is built here, so URL parameters other than path and page_title are ignored.
        eventBus.post(new RequestEvent(context, path, pageTitle));
        return Response.noContent().build();
    }
}
