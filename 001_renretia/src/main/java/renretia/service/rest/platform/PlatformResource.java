/*
 * Exposes named platforms from ConfiguredPlatformProvider over REST for hit counts, searches,
 * single facets, tabular series, and storing or updating contents. Read requests turn URI query
 * parameters into a Query through QueryFactory and go through search(query, platformName), which
 * stamps the user from the optional SecurityProvider and resolves the platform with getPlatform,
 * giving 404 for an unknown name and 401 when its web service is disabled. Search and series
 * requests then post a ResponseEvent holding the response and the query as it stood before the
 * user was set. Writes go through processContents or processForm and dispatch on Action to the
 * platform's store or update.
 */
package renretia.service.rest.platform;

import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;
import com.sun.jersey.api.representation.Form;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.conf.ConfiguredPlatformProvider;
import renretia.event.ResponseEvent;
import renretia.http.filter.RenretiaContextProvider;
import renretia.http.model.RenretiaContext;
import renretia.model.Content;
import renretia.model.Facet;
import renretia.model.Field;
import renretia.model.Query;
import renretia.model.Series;
import renretia.model.Value;
import renretia.platform.Platform;
import renretia.search.QueryFactory;
import renretia.security.SecurityProvider;
import renretia.service.rest.util.JAXUtils;

/**
 * Contains methods for responding to requests to the "/platform" service
 *
 */
@Path(PlatformResource.SERVICE_URL)
public class PlatformResource {

    public static final String SERVICE_URL = "/core/services/platform";
    private static final Logger logger = LoggerFactory.getLogger(PlatformResource.class);
    public static final String FIELDS = "fields";
    public static final String FACETS = "facets";
    public static final String FACTS = "facts";
    public static final String COUNT = "count";
    public static final String DELIMITER = ",";

    @Inject
    protected ConfiguredPlatformProvider platformProvider;

    @Inject
    protected QueryFactory queryFactory;

    @Inject
    protected EventBus eventBus;

    /**
     * Optional, so this may be null; every use checks for null and then leaves the user unset.
     */
    @Inject(optional = true)
    protected SecurityProvider securityProvider;

    @Inject
    protected RenretiaContextProvider renretiaContextProvider;

    /**
     * An enum for defining available actions to be carried out on the platform
     */
    public enum Action {

        /**
         * The lower-case strings are what toString gives, so logs show "store" or "update".
         */
        STORE("store"),
        UPDATE("update");
        private final String action;

        private Action(final String action) {
            this.action = action;
        }

        public String getAction() {
            return action;
        }

        @Override
        public String toString() {
            return action;
        }
    }

    /**
     * Executes the provided query against the provided platform and returns the
     * total number of results (hits).
     *
     * @param uriInfo a map of request parameters
     * @param platformName the platform name
     * @return a string representing the total hits
     */
    @GET
    @Path("/hits/{platform}")
    @Produces("text/plain")
    public String hits(@Context UriInfo uriInfo, @PathParam("platform") String platformName) {
        Query query = queryFactory.fromParameters(JAXUtils.getQueryParameters(uriInfo));
        // Same user stamping as search(query, platformName), but no ResponseEvent is posted for a
        // hit count.
        addUserToQuery(query);
        return String.valueOf(getPlatform(platformName).hits(query));
    }

    private void addUserToQuery(Query query) {
        if (securityProvider != null) {
            logger.trace("Adding user [{}] to query", securityProvider.getUser());
            query.setUser(securityProvider.getUser());
        } else {
            logger.trace("No SecurityProvider available");
        }
    }

    /**
     * Wraps an IllegalArgumentException naming the platform so the client gets a 404 status.
     */
    private static WebApplicationException platformNotFound(String platformName) {
        return new WebApplicationException(
            new IllegalArgumentException("Platform with name " + platformName + " does not exist"),
            Response.Status.NOT_FOUND);
    }

    /**
     * Order matters: an unknown name gives 404 before checkEnabled can give 401.
     */
    private Platform getPlatform(String platformName) {
        Platform platform = platformProvider.get(platformName);
        if (platform == null) {
            throw platformNotFound(platformName);
        }
        checkEnabled(platform);
        return platform;
    }

    /**
     * Executes the provided query against the provided platform and returns the
     * results.
     *
     * @param uriInfo a map of request parameters
     * @param platformName the platform name
     * @return the results
     */
    @GET
    @Path("/search/{platform}")
    @Produces({"application/json", "application/xml"})
    public renretia.model.Response search(@Context HttpServletRequest servletRequest, @Context HttpServletResponse servletResponse, @Context UriInfo uriInfo, @PathParam("platform") String platformName) {
        Query query = queryFactory.fromParameters(JAXUtils.getQueryParameters(uriInfo));

        return search(query, servletRequest, servletResponse, platformName);
    }

    /**
     * Executes a query and fires a ResponseEvent
     * 
     * @param query the query to execute
     * @param servletRequest the request
     * @param servletResponse the response
     * @param platformName name of the platform instance
     * @return response
     */
    public renretia.model.Response search(Query query, HttpServletRequest servletRequest, HttpServletResponse servletResponse, String platformName) {
        // The context is fetched before the search, even when no EventBus is present.
        RenretiaContext context = renretiaContextProvider.getContext(servletRequest, servletResponse);

        // Taken before search(query, platformName) sets the user, so the event carries the query
        // as it was built from the parameters.
        Query originalQuery = queryFactory.clone(query);
        renretia.model.Response response = search(query, platformName);

        if (eventBus != null) {
            eventBus.post(new ResponseEvent(context, response, query.getUser(), originalQuery));
        }

        return response;
    }

    /**
     * Executes a POST with the provided query against the provided platform and
     * returns the results. A ResponseEvent is also generated if an EventBus has
     * been injected.
     *
     * @param uriInfo a map of request parameters
     * @param platformName the platform name
     * @return the results
     */
    @POST
    @Path("/search/{platform}")
    @Produces({"application/json", "application/xml"})
    public renretia.model.Response searchPOST(@Context HttpServletRequest servletRequest, @Context HttpServletResponse servletResponse, @Context UriInfo uriInfo, @PathParam("platform") String platformName) {
        // The query comes from the URI query parameters, exactly as for GET, because it delegates
        // to the same method.
        return search(servletRequest, servletResponse, uriInfo, platformName);
    }

    /**
     * Executes the provided query against the provided platform and returns the
     * provided facet
     *
     * @param uriInfo a map of request parameters
     * @param platformName the platform name
     * @param facetName the name of the facet to be returned
     * @return A Facet object or null if the facet did not exist
     */
    @GET
    @Path("/facet/{platform}/{facet}")
    @Produces({"application/json", "application/xml"})
    public Facet getFacet(@Context UriInfo uriInfo, @PathParam("platform") String platformName, @PathParam("facet") String facetName) {
        Query query = queryFactory.fromParameters(JAXUtils.getQueryParameters(uriInfo));

        renretia.model.Response response = search(query, platformName);
        // Map lookup gives null for an unknown facet name; no ResponseEvent is posted on this
        // path.
        return response.getFacets().get(facetName);
    }

    /**
     * Changes the caller's query by setting its user before the platform is looked up, so callers
     * that need the pre-search query must clone it first, as the event-posting methods do.
     */
    protected renretia.model.Response search(Query query, String platformName) {
        if (securityProvider != null) {
            logger.trace("Adding user [{}] to query", securityProvider.getUser());
            query.setUser(securityProvider.getUser());
        } else {
            logger.trace("No SecurityProvider available");
        }

        return getPlatform(platformName).search(query);
    }

    /**
     * Stores a list of contents in the provided platform
     *
     * @param platformName the platform name
     * @param contents the contents to be stored
     * @return A list of the new contents
     */
    @POST
    @Path("/store/{platform}")
    @Produces({"application/json", "application/xml"})
    @Consumes({"application/json", "application/xml"})
    public List<Content> store(@PathParam("platform") String platformName, List<Content> contents) {
        // Returns the same list it was given, after the platform has been called with it as an
        // array.
        return processContents(platformName, contents, Action.STORE);
    }

    /**
     * Stores a form in the provided platform. The platform is taken from the
     * path, every form field other than "id" becomes a field of the content.
     *
     * @param uriInfo a map of request parameters
     * @param id the ID to store the form against
     * @param form the form to be stored
     * @return the content built from the form
     */
    @POST
    @Path("/store/{platform}/form")
    @Consumes("application/x-www-form-urlencoded")
    @Produces({"application/json", "application/xml"})
    public Content store(@Context UriInfo uriInfo, @FormParam("id") String id, Form form) {
        // There is no @PathParam here; processForm reads the platform name from uriInfo's path
        // parameters.
        return processForm(uriInfo, id, form, Action.STORE);
    }

    /**
     * Updates a list of contents in the provided platform
     *
     * @param platformName the platform name
     * @param contents the contents to be updated
     * @return A list of the new contents
     */
    @POST
    @Path("/update/{platform}")
    @Produces({"application/json", "application/xml"})
    @Consumes({"application/json", "application/xml"})
    public List<Content> update(@PathParam("platform") String platformName, List<Content> contents) {
        return processContents(platformName, contents, Action.UPDATE);
    }

    /**
     * Updates a form in the provided platform. The platform is taken from the
     * path, every form field other than "id" becomes a field of the content.
     *
     * @param uriInfo a map of request parameters
     * @param id the ID to store the form against
     * @param form the form to be stored
     * @return the content built from the form
     */
    @POST
    @Path("/update/{platform}/form")
    @Consumes("application/x-www-form-urlencoded")
    @Produces({"application/json", "application/xml"})
    public Content update(@Context UriInfo uriInfo, @FormParam("id") String id, Form form) {
        return processForm(uriInfo, id, form, Action.UPDATE);
    }


    /**
     * Executes the provided query against the provided platform and returns a series
     *
     * @param uriInfo a map of request parameters
     * @param platformName the platform name
     * @return a Series
     */
    @GET
    @Path("/series/{platform}/")
    @Produces({"application/json"})
    public Series get(@Context HttpServletRequest servletRequest, @Context HttpServletResponse servletResponse, @Context UriInfo uriInfo, @PathParam("platform") String platformName) {

        // Only the first value of each parameter is split, on commas with no trimming:
        // fields=title,author gives ["title", "author"], but "title, author" gives " author" with
        // a leading space.
        List<String> fields = new ArrayList<>();
        if(uriInfo.getQueryParameters().get(FIELDS) != null && uriInfo.getQueryParameters().get(FIELDS).size() > 0) {
            fields.addAll(Arrays.asList(uriInfo.getQueryParameters().get(FIELDS).get(0).split(DELIMITER)));
        }

        Query query = queryFactory.fromParameters(JAXUtils.getQueryParameters(uriInfo));

        List<String> facets = new ArrayList<>();
        if(uriInfo.getQueryParameters().get(FACETS) != null && uriInfo.getQueryParameters().get(FACETS).size() > 0) {
            String facetsString = uriInfo.getQueryParameters().get(FACETS).get(0);
            facets.addAll(Arrays.asList(facetsString.split(DELIMITER)));
            // A facet series needs only facets, so result rows are turned off and the whole comma
            // list is passed on as the facets to compute.
            query.setResultsPerPage(0);
            query.setMaxResults(0);
            query.setFacetsEnabled(true);
            query.setFacets(facetsString);
        }

        List<String> facts = new ArrayList<>();
        if(uriInfo.getQueryParameters().get(FACTS) != null && uriInfo.getQueryParameters().get(FACTS).size() > 0) {
            facts.addAll(Arrays.asList(uriInfo.getQueryParameters().get(FACTS).get(0).split(DELIMITER)));
        }

        // Thrown before any search, so no ResponseEvent is posted; facts alone are not enough.
        if(facets.isEmpty() && fields.isEmpty()){
            throw new RuntimeException("Facet (facet) or Fields (fields) to return must be specified. Requesting Facts (facts) is optional.");
        }

        Query originalQuery = queryFactory.clone(query);

        renretia.model.Response response = search(query, platformName);

        if (eventBus != null) {
            RenretiaContext context = renretiaContextProvider.getContext(servletRequest, servletResponse);
            eventBus.post(new ResponseEvent(context, response, query.getUser(), originalQuery));
        }

        // Facets win when both are given, and only the first facet name is turned into rows even
        // though all were requested.
        if (!facets.isEmpty()){
            // Header is "value" followed by one column per fact; each row is one filter of the
            // facet.
            Series series = new Series("value");
            facts.forEach(series::header);

            Facet facet = response.getFacet(facets.get(0));
            if (facet != null){
                facet.getFilters().forEach(f -> {
                    series.buffer(f.getValue());
                    // The fact name "count" takes the filter's own count; any other fact takes its
                    // first value, or null when absent or empty. Example: facts=count,score gives
                    // rows like [filterValue, count, firstScore].
                    facts.forEach(fact -> series.buffer((fact.equals(COUNT) ? f.getCount() : f.getFacts().get(fact) != null && f.getFacts().get(fact).size() > 0 ? f.getFacts().get(fact).get(0) : null)));
                    series.flush();
                });
            }

            return series;
        }
        else if(!fields.isEmpty()){
            // Columns are the requested fields, then one per fact; each row is one result.
            Series series = new Series(fields.toArray(new String[fields.size()]));
            facts.forEach(series::header);

            if (response.getResults().size() > 0) {
                response.getResults().forEach(r -> {
                    // A field missing from a result becomes an empty string, while a missing fact
                    // becomes null.
                    fields.forEach(f -> series.buffer(r.getFields().get(f) != null ? r.getFields().get(f).getValue() : ""));
                    facts.forEach(fact -> series.buffer(r.getFacts().get(fact) != null && r.getFacts().get(fact).size() > 0 ? r.getFacts().get(fact).get(0) : null));
                    series.flush();
                });
            }

            return series;
        }
        else{
            return new Series();
        }
    }

    private void checkEnabled(Platform platform) {
        if (!platform.webServiceEnabled()) {
            // Gives a bare 401 with no body when the platform refuses web service access.
            throw new WebApplicationException(Response.status(Response.Status.UNAUTHORIZED).build());
        }
    }

    private List<Content> processContents(String platformName, List<Content> contents, Action action) {
        // Contents are logged before the platform is looked up, so they show in the trace log even
        // when the request then fails with 404.
        logContents(contents);

        Platform platform = platformProvider.get(platformName);
        if (platform != null) {
            checkEnabled(platform);
            // Does the same checks as getPlatform, but logs an error before the 404.
            doAction(platform, action, contents.toArray(new Content[contents.size()]));
        } else {
            logger.error("Error when processing content, no Platform available for {}", platformName);
            throw platformNotFound(platformName);
        }

        return contents;
    }

    private void logContents(List<Content> contents) {
        contents.forEach(this::logContent);
    }

    private void logContent(Content content) {
        logger.trace("Posting content to web service: {} with fields {}", content.getId(), content.getFields());
        // The loop over every field and value runs only when trace is on, so it costs nothing
        // otherwise.
        if (logger.isTraceEnabled()) {
            for (Field<Serializable> field : content.getFields().values()) {
                logger.trace("Inspecting field {}", field.getName());
                for (Value value : field.getValues()) {
                    logger.trace("Adding {}: {}", field.getName(), value.getActualAsString());
                }
            }
        }
    }

    private void doAction(Platform platform, Action action, Content... content) {
        switch (action) {
            case STORE:
                platform.store(content);
                break;
            case UPDATE:
                platform.update(content);
                break;
            // Only reached if Action gains a value not handled here; the contents are then
            // silently not written.
            default:
                logger.debug("{} is not a supported action", action);
                break;
        }
    }

    private Content processForm(UriInfo uriInfo, String id, Form form, Action action) {
        // The name is the first value of the "platform" path parameter from the @Path template.
        String platformName = uriInfo.getPathParameters().get("platform").get(0);

        Content content = new Content();
        // The id comes from the "id" form field and is null when the form has none.
        content.setId(id);

        addFieldsToContent(form, content);
        logContent(content);

        Platform platform = platformProvider.get(platformName);
        if (platform != null) {
            checkEnabled(platform);
            logger.debug("Processing form with ID: {}", content.getId());
            doAction(platform, action, content);
        } else {
            logger.error("Error when processing form");
            throw platformNotFound(platformName);
        }

        // Returns the same Content that was passed to the platform.
        return content;
    }

    private void addFieldsToContent(Form form, Content content) {
        form.entrySet().forEach(param -> {
            // "id" in any case is skipped because it is already the content's id. Repeated keys
            // become one field with many values: tag=a&tag=b gives field "tag" with values a and
            // b.
            if (!param.getKey().equalsIgnoreCase("id")) {
                Field<String> field = new Field<>(param.getKey());
                for (String val : param.getValue()) {
                    field.addValue(new Value<>(val));
                }
                content.addField(field);
            }
        });
    }

}
