/*
 * Serves GET requests through hook methods that subclasses override. In init, the subclass's
 * ServletPath path is scanned once for placeholder names in braces. Each request then runs on a
 * clone, which gets the request, the response and a Config filled with the matching URI segments,
 * and Fig configures the clone from that Config. A Query is built from the request parameters and
 * tagged with the current user when a SecurityProvider is bound. It is then passed to the
 * four-argument doGet.
 */
package renretia.ui.jsp.servlet;

import com.google.inject.Inject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.fig.Config;
import renretia.fig.Fig;
import renretia.model.Query;
import renretia.search.QueryFactory;
import renretia.security.SecurityProvider;

public abstract class AbstractRenreTiaServlet extends HttpServlet implements Cloneable
{
    private final static Logger logger = LoggerFactory.getLogger( AbstractRenreTiaServlet.class );

    /**
     * Captures a placeholder name without its braces, as long as the name holds no slash; for
     * "/items/{type}/{id}" it finds "type" and then "id".
     */
    private static Pattern pattern = Pattern.compile( "(?<=\\{)([^/]+?)(?=\\}/?)" );

    /**
     * Offset of the first brace in the prefixed path, which marks where the values start in the
     * request URI after the context path; -1 means the path has no placeholders.
     */
    private int parametersStart = -1;
    /**
     * Placeholder names in path order; left null when the path has none.
     */
    private List<String> pathParameters;

    private HttpServletRequest req;
    private HttpServletResponse resp;

    @Inject
    private QueryFactory queryFactory;

    @Inject( optional = true )
    private SecurityProvider securityProvider;

    protected abstract String getPathPrefix();

    @Override
    public void init() throws ServletException
    {
        if ( this.getClass().isAnnotationPresent( ServletPath.class ) )
        {
            // Prefix and annotated path are joined, so the request URI must match them character
            // for character up to the first placeholder.
            String path = this.getPathPrefix() + this.getClass().getAnnotation( ServletPath.class ).path();

            if ( path.contains( "{" ) )
            {
                this.parametersStart = path.indexOf( "{" );

                Matcher matcher = pattern.matcher( path );

                this.pathParameters = new ArrayList<>();

                while ( matcher.find() )
                {
                    this.pathParameters.add( matcher.group() );
                }
            }
        }
    }

    @Override
    protected void doGet( HttpServletRequest req, HttpServletResponse resp )
            throws ServletException, IOException
    {
        // The container shares this instance between requests: each request runs the hooks on a copy
        // of its own, which keeps the request and response for getRequest and getResponse and the
        // path values in its fields.
        AbstractRenreTiaServlet servlet;

        try
        {
            // Object.clone makes a shallow copy, so the clone shares the placeholder list and the
            // injected services with this instance.
            servlet = (AbstractRenreTiaServlet) this.clone();
        }
        catch ( CloneNotSupportedException e )
        {
            throw new ServletException( e );
        }

        servlet.req = req;
        servlet.resp = resp;

        Config conf = new Config( "servlet" );

        // A URI that ends before the first value, such as the base path alone, has no values.
        if ( this.parametersStart > -1
                && req.getRequestURI().length() >= this.parametersStart + req.getContextPath().length() )
        {
            // Example: the full path "/app/items/{type}/{id}" gives a start of 11; with context
            // "/ctx" and URI "/ctx/app/items/book/42", the substring from 15 is "book/42", split
            // into "book" and "42"; split drops trailing empty pieces from a final slash.
            String[] values = req.getRequestURI().
                    substring( this.parametersStart + req.getContextPath().length(), req.getRequestURI().length() ).
                    split( "/" );

            // When the counts differ, no value is set and nothing is configured, but the hook
            // still runs with the empty Config.
            if ( values.length == this.pathParameters.size() )
            {
                int i = 0;

                for ( String name : this.pathParameters )
                {
                    conf.set( name, values[ i++ ] );
                }

                // Fig configures the per-request clone, not the shared instance.
                Fig.with(conf).configure( servlet );
            }
        }

        servlet.doGet( req, resp, conf );
    }

    protected void doGet( HttpServletRequest req, HttpServletResponse resp, Config conf )
            throws ServletException, IOException
    {
        Query query = queryFactory.fromParameters( req.getParameterMap() );

        if ( securityProvider != null )
        {
            logger.debug( "Adding user [{}] to query", securityProvider.getUser() );
            // getUser is called twice, once for the log line and once for the query.
            query.setUser( securityProvider.getUser() );
        }

        this.doGet( req, resp, query, conf );
    }

    protected void doGet( HttpServletRequest req, HttpServletResponse resp, Query query, Config conf )
            throws ServletException, IOException
    {
        // Hook for subclasses
    }

    /**
     * Only set on the per-request clone made in doGet.
     */
    public HttpServletRequest getRequest()
    {
        return this.req;
    }

    public HttpServletResponse getResponse()
    {
        return this.resp;
    }

}
