/*
 * Tells whether a servlet request reached the app through Fusion's web-app proxy, judged only by
 * one forwarded header.
 */
package renretia.fusion;

import javax.servlet.http.HttpServletRequest;

/**
 * Helpers for web apps that Fusion serves through its proxy.
 */
public class AppUtils {

    /**
     * The path under which Fusion's proxy serves web apps.
     */
    public static final String FUSION_WEBAPPS_PATH = "/webapps";

    /**
     * The header in which a proxy passes on the path prefix it served the request under.
     */
    public static final String FORWARDED_PREFIX_HEADER = "X-Forwarded-Prefix";

    private AppUtils() {
    }

    /**
     * @return true when the request came through Fusion's web-app proxy, i.e. it carries a
     * forwarded prefix under Fusion's web-apps path
     */
    public static boolean hasFusionHeaders(HttpServletRequest request) {
        String prefix = request.getHeader(FORWARDED_PREFIX_HEADER);
        // A missing header means no proxy. The test is a case-sensitive string prefix, e.g.
        // "/webapps/shop" passes and "/apps" does not.
        return prefix != null && prefix.startsWith(FUSION_WEBAPPS_PATH);
    }
}
