/*
 * Turns queries and targets into href values within the request's web application. Query links
 * come from a plain QueryFactoryImpl, whose query string has no "?". The action page is resolved
 * against the context path and put in front of that query string. The request supplies the context
 * path for every resolved path.
 */
package renretia.ui.jsp.util;

import javax.servlet.http.HttpServletRequest;

import renretia.model.Query;
import renretia.search.QueryFactory;
import renretia.util.QueryFactoryImpl;

/**
 * Builds the links of a page: to a query, on the page given as action or else on the current
 * page, and to paths of the web application.
 */
public class RequestURIResolver {

    private final HttpServletRequest request;

    private final String action;

    /**
     * This is the plain factory, not JSPQueryFactory, so the query string comes without the "?"
     * that resolveHref adds itself.
     */
    private final QueryFactory queryFactory = new QueryFactoryImpl();

    public RequestURIResolver(HttpServletRequest request) {
        this(request, null);
    }

    /**
     * @param action the page the query links go to, resolved as {@link #resolveHref(String)}
     *               does; null or empty for the current page
     */
    public RequestURIResolver(HttpServletRequest request, String action) {
        this.request = request;
        this.action = action;
    }

    /**
     * @return the link to the query, e.g. "?q=cats&amp;amp;page=2" on the current page or
     * "/app/search.jsp?q=cats" with the action "search.jsp", encoded for an HTML attribute; null
     * for a null query
     */
    public String resolveHref(Query query) {
        if (query == null) {
            return null;
        }
        // An action that already holds parameters, e.g. "search.jsp?lang=en", has the query joined
        // to it with "&amp;" below.
        String page = action == null || action.isEmpty() ? "" : resolveHref(action);
        String queryString = queryFactory.getQueryString(query);
        if (queryString.isEmpty()) {
            // With no parameters the link is the action page, or "?". Browsers resolve "?" to the
            // current path with an empty query, whereas an empty href would keep the current query
            // string.
            return page.isEmpty() ? "?" : page;
        }
        return page + (page.contains("?") ? "&amp;" : "?") + queryString;
    }

    /**
     * @return an absolute URL ("http://...", "//...") as given; any other target as a path in
     * this web application, e.g. "wro/static/main.css" or "/wro/static/main.css" in the context
     * "/app" give "/app/wro/static/main.css"
     */
    public String resolveHref(String target) {
        if (target.startsWith("//") || target.matches("^[a-zA-Z][a-zA-Z0-9+.-]*:.*")) {
            return target;
        }
        // Exactly one "/" joins the context path and the target. The root context path is "",
        // which gives "/wro/..." for the root application.
        return request.getContextPath() + (target.startsWith("/") ? "" : "/") + target;
    }

    public HttpServletRequest getServletRequest() {
        return request;
    }
}
