/*
 * Builds URLs for the REST API, which lives under "/renretia/api". The prefix comes from the
 * "web-services-prefix" key of the "renretia" config. When that key is missing or blank, the
 * servlet context path of the request is used instead.
 */
package renretia.ui.jsp.service;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import renretia.fig.Fig;
import renretia.fig.Value;
import renretia.util.FigUtils;

/**
 * This class provides some useful methods which assist with generating the full URLs to hook into Servlets and
 * restful services.
 */
public class WebServicesUtils {

    public static final String API_URL = "/renretia/api";

    public static String getWebServiceURL(String prefix, String resourcePath) {
        String localPrefix = prefix == null ? "" : prefix;
        // No slash is inserted: prefix "/app" with "/search" gives "/app/renretia/api/search", and
        // a null prefix gives "/renretia/api/search".
        return localPrefix + API_URL + resourcePath;
    }

    public static String getWebServiceURL(String resourcePath) {
        return getWebServiceURL(null, resourcePath);
    }

    /**
     * Returns the web services prefix, or the request's context path if no prefix is set
     *
     * @param request the incoming request
     * @return the web services prefix
     */
    public static String getWebServicesPrefix(HttpServletRequest request) {
        // A prefix made only of whitespace counts as unset; any other prefix is returned
        // untrimmed.
        String prefix = getWebServicesPrefix(Fig.getInstance(FigUtils.getApplicationLoader()));
        if ((prefix == null) || (prefix.trim().length() == 0)) {
            prefix = request.getContextPath();
        }

        return prefix;
    }

    public static String getWebServicesPrefix(Fig fig) {
        // Any missing link in the chain (no Fig, no "renretia" section, no map) yields "", which
        // the request variants replace with the context path.
        if (fig != null && fig.get("renretia") != null && fig.get("renretia").map() != null) {
            return getWebServicesPrefix(fig.get("renretia").map());
        }
        return "";
    }

    public static String getWebServicesPrefix(Map<String, Value> conf) {
        // A null map or a missing key both give "".
        return conf != null && conf.containsKey("web-services-prefix") ? conf.get("web-services-prefix").as_string() : "";
    }

    public static String getWebServicesPrefix(Map<String, Value> conf, HttpServletRequest request) {
        // Same fallback as the request-only variant, but it reads the given map instead of the
        // global Fig.
        String prefix = getWebServicesPrefix(conf);
        if ((prefix == null) || (prefix.trim().length() == 0)) {
            prefix = request.getContextPath();
        }

        return prefix;
    }
}
