/*
 * Gives the public servlets their shared URL prefix by returning a constant from the base class's
 * getPathPrefix.
 */
package renretia.ui.jsp.servlet;

/**
 * A servlet served at /renretia/services plus its {@link ServletPath}. Implementations are found
 * through META-INF/services/renretia.ui.jsp.servlet.RenreTiaServlet (see JSPModule).
 */
public abstract class RenreTiaServlet extends AbstractRenreTiaServlet {

    public static final String PATH_PREFIX = "/renretia/services";

    @Override
    protected String getPathPrefix() {
        return PATH_PREFIX;
    }
}
