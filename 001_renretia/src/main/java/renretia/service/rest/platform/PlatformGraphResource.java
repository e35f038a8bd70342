/*
 * Answers a graph request by running the URI query against a named platform with facets on and no
 * result rows, then turning one named facet of the response into a Graph through GraphFacetUtils.
 * It reuses the inherited search(query, platformName), which sets the user and checks the
 * platform, and posts a ResponseEvent when an EventBus is present. A missing facet gives an empty
 * Graph rather than an error.
 */
package renretia.service.rest.platform;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.UriInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.event.ResponseEvent;
import renretia.http.model.RenretiaContext;
import renretia.model.Query;
import renretia.model.Response;
import renretia.model.graph.Graph;
import renretia.service.rest.util.JAXUtils;
import renretia.util.graph.GraphFacetUtils;

/**
 * Contains methods for responding to requests to the "/platform/graph" service
 *
 */
@Path(PlatformGraphResource.SERVICE_URL)
public class PlatformGraphResource extends PlatformResource {

    public static final String SERVICE_URL = "/core/services/platform/graph";
    private static final Logger logger = LoggerFactory.getLogger(PlatformGraphResource.class);
    public static final String MEASURE = "measure";
    public static final String UNDIRECTED = "undirected";

    /**
     * Executes the provided query against the provided platform and returns the
     * results as a graph representation.
     *
     * @param servletRequest the request
     * @param servletResponse the response
     * @param uriInfo a map of request parameters
     * @param platformName the platform name
     * @param facetName the name of the facet to map to a graph
     * @return a graph representation of the results with the specified facet
     */
    @GET
    @Path("/{platform}/facet/{facet}")
    @Produces("application/json")
    public Graph graph(
        @Context HttpServletRequest servletRequest,
        @Context HttpServletResponse servletResponse,
        @Context UriInfo uriInfo,
        @PathParam("platform") String platformName,
        @PathParam("facet") String facetName) {

        Query query = queryFactory.fromParameters(JAXUtils.getQueryParameters(uriInfo));
        // Only the facet map of the response is read below, so no result rows are asked for.
        query.setResultsPerPage(0);
        query.setMaxResults(0);
        query.setFacetsEnabled(true);

        // Cloned before search, because search sets the user on query; the event gets both
        // query.getUser() and this earlier query.
        Query originalQuery = queryFactory.clone(query);

        Response response = search(query, platformName);

        if (eventBus != null) {
            RenretiaContext context = renretiaContextProvider.getContext(servletRequest, servletResponse);
            eventBus.post(new ResponseEvent(context, response, query.getUser(), originalQuery));
        }

        // Checking response for null first keeps getFacets from being called on nothing.
        if(response != null && response.getFacets().containsKey(facetName)) {
            logger.debug("Found a facet named {} - mapping to a graph", facetName);

            String measure = uriInfo.getQueryParameters().get(MEASURE) != null ? uriInfo.getQueryParameters().get(MEASURE).get(0) : null;
            // Boolean.valueOf is true only for "true" in any case, so undirected=yes or an absent
            // parameter both give false; only the first value of each parameter is used.
            boolean undirected = uriInfo.getQueryParameters().get(UNDIRECTED) != null ? Boolean.valueOf(uriInfo.getQueryParameters().get(UNDIRECTED).get(0)) : false;

            return GraphFacetUtils.fromFacet(response.getFacet(facetName), measure, undirected);
        } else {
            logger.debug("No facet named {} found in response - returning an empty graph", facetName);

            // An unknown facet still returns 200 with an empty graph, not a 404.
            return new Graph();
        }
    }
}
