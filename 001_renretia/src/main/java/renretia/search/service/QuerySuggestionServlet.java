/*
 * Answers suggestion requests by looking up the configured service for the servlet's id and
 * writing, as JSON, the groups it returns for the request's query. An unknown or empty id gives a
 * 404.
 */
package renretia.search.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Inject;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import renretia.fig.Config;
import renretia.fig.annotation.Configure;
import renretia.model.Query;
import renretia.ui.jsp.servlet.RenreTiaServlet;
import renretia.ui.jsp.servlet.ServletPath;
import renretia.util.ObjectMapperFactory;

/**
 * Writes the suggestions of the query suggestion service {id} (SearchFormTag's suggest) for the
 * typed text as JSON: GET /renretia/services/query-suggestion-service/{id}?q=..
 */
@ServletPath(path = QuerySuggestionServlet.PATH + "/{id}")
public class QuerySuggestionServlet extends RenreTiaServlet {

    /**
     * Path prefix; the class annotation appends the {id} segment.
     */
    public static final String PATH = "/query-suggestion-service";

    private final ObjectMapper mapper = ObjectMapperFactory.get();

    /**
     * The service id; a null or empty id makes every request a 404.
     */
    @Configure.Value
    private String id;

    @Inject
    private ConfiguredQuerySuggestionServiceProvider serviceProvider;

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp, Query query, Config config) throws ServletException, IOException {

        // A missing id is caught here, so the provider is never asked for it; if the provider
        // returns null, the request also gets the 404 below.
        QuerySuggestionService service = id == null || id.isEmpty() ? null : serviceProvider.get(id);
        if (service == null) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND, "Unknown query suggestion service");
            return;
        }

        // Set before getWriter is called, because the writer's encoding comes from the content
        // type set at that point.
        resp.setContentType("application/json;charset=UTF-8");
        mapper.writeValue(resp.getWriter(), service.suggest(query));
    }
}
