/*
 * JAX-RS resource that posts a QueryEvent for a reported view of search results. It takes the
 * request's context from RenretiaContextProvider, sets the current user on it when one exists,
 * builds the query from the URL parameters through JAXUtils and QueryFactory, and answers 204. The
 * path and page_title parameters may be absent; they then go into the event as null.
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
import javax.ws.rs.core.UriInfo;

import renretia.event.QueryEvent;
import renretia.http.filter.RenretiaContextProvider;
import renretia.http.model.RenretiaContext;
import renretia.search.QueryFactory;
import renretia.security.SecurityProvider;
import renretia.service.rest.util.JAXUtils;

/**
 * Records a view of a page of search results that the page reports itself: POST with the URL
 * parameters path, page_title and those of the query shown. It is posted as a QueryEvent whose
 * attributes are the request's context and the current "user"; the answer is empty (204).
 */
@Path(QueryEventResource.SERVICE_URL)
public class QueryEventResource {

    public static final String SERVICE_URL = "/core/services/activity/query";

    @Inject
    private EventBus eventBus;

    @Inject
    private QueryFactory queryFactory;

    /**
     * Optional: with no SecurityProvider bound the field is null and the user check is skipped.
     */
    @Inject(optional = true)
    private SecurityProvider securityProvider;

    @Inject
    private RenretiaContextProvider renretiaContextProvider;

    @POST
    public Response query(@Context HttpServletRequest request, @Context HttpServletResponse response, @Context UriInfo uriInfo,
                          @QueryParam("path") String path, @QueryParam("page_title") String pageTitle) {
        RenretiaContext context = renretiaContextProvider.getContext(request, response);
        // A context without a signed-in user is posted as the provider built it, so an anonymous
        // view is still recorded.
        if (securityProvider != null && securityProvider.getUser() != null) {
            context.setUser(securityProvider.getUser());
        }

        eventBus.post(new QueryEvent(context, path, pageTitle, queryFactory.fromParameters(JAXUtils.getQueryParameters(uriInfo))));
        return Response.noContent().build();
    }
}
