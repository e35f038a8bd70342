/*
 * Works like the public servlet base but uses a prefix under /renretia/secure, so these servlets
 * share a path space kept apart from the public ones.
 */
package renretia.ui.jsp.servlet;

/**
 * A servlet served at /renretia/secure/services plus its {@link ServletPath}. Implementations are
 * found through META-INF/services/renretia.ui.jsp.servlet.SecureRenreTiaServlet (see JSPModule).
 */
public abstract class SecureRenreTiaServlet extends AbstractRenreTiaServlet {

    public static final String PATH_PREFIX = "/renretia/secure/services";

    @Override
    protected String getPathPrefix() {
        return PATH_PREFIX;
    }
}
