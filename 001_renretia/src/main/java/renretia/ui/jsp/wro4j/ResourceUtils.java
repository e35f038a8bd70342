package renretia.ui.jsp.wro4j;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

import renretia.RenreTiaApplication;
import renretia.ui.jsp.util.Functions;
import renretia.ui.jsp.util.RequestURIResolver;

/**
 * Various Wro4j Resource utilities
 *
 * Provides utility methods for dealing with Wro4J asset resources
 */

public class ResourceUtils {

    public static final String CSS = ".css";
    public static final String JS = ".js";

    public static final String WRO_STATIC_PATH = "wro/static/";
    public static final String IMAGE_RESOURCE_PATH = "assets/";
    public static final String RESOURCES_PATH = "/renretia/resources/";

    public static final String PATH_API = "wroAPI";
    public static final String PARAM_RESOURCE_ID = "id";
    public static final String PATH_RESOURCES = "wroResources";

    /**
     * Resolve <code>resourceName</code> to a resource path.
     *
     * @param resourceName resource path returned by this method will point to this resource
     * @param request      used to create a URL for <code>resourceName</code>
     * @return the resource path
     */
    public static String resourcePath(final String resourceName,
            final HttpServletRequest request) {

        final RequestURIResolver resolver = new RequestURIResolver(request);

        String target;

        // In development, "main.css" becomes "/renretia/resources/<timestamp>/main.css", and other
        // files go through the proxy query. Otherwise the target is "wro/static/main.css", with
        // non-CSS/JS files under "wro/static/assets/".
        if (RenreTiaApplication.getMode() == RenreTiaApplication.Mode.DEVELOPMENT) {

            // Only the copy used for the extension test is lower-cased. The path keeps the
            // original case of resourceName.
            if (StringUtils.endsWithAny(resourceName.toLowerCase(), CSS, JS)) {
                target = RESOURCES_PATH + Functions.applicationTimestamp() + "/" + resourceName;
            } else {
                target = createProxyPath(RESOURCES_PATH, "classpath:" + IMAGE_RESOURCE_PATH
                        + resourceName);
            }
        } else {
            if (StringUtils.endsWithAny(resourceName.toLowerCase(), CSS, JS)) {
                target = WRO_STATIC_PATH + resourceName;
            } else {
                target = WRO_STATIC_PATH + IMAGE_RESOURCE_PATH + resourceName;
            }

            // A leading slash is added only when the context path is empty. Otherwise the target
            // stays relative for the resolver.
            if (request.getContextPath().isEmpty()) {
                target = "/" + target;
            }
        }

        return resolver.resolveHref(target);
    }

    /**
     * createProxyPath("/renretia/resources/", "classpath:assets/logo.png") returns
     * "/renretia/resources/?wroAPI=wroResources&id=classpath:assets/logo.png". resourceId is
     * inserted as given, and either argument being null throws NullPointerException.
     */
    public static String createProxyPath(String requestUri, String resourceId) {
        Validate.notNull(requestUri);
        Validate.notNull(resourceId);

        return requestUri + getRequestHandlerPath(resourceId);
    }

    private static String getRequestHandlerPath() {
        return String.format("?%s=%s", PATH_API, PATH_RESOURCES);
    }

    private static String getRequestHandlerPath(final String resourceId) {
        return String.format("%s&%s=%s", getRequestHandlerPath(), PARAM_RESOURCE_ID, resourceId);
    }

}
