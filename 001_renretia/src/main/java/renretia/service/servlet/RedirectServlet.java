/*
 * Sends the client on to an address taken from the request path, but only within this site. The
 * url value is decoded with JavaEncoder, checked by isThisHost against the request's own host, and
 * then used for the redirect.
 */
package renretia.service.servlet;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.fig.Config;
import renretia.fig.annotation.Configure;
import renretia.ui.jsp.servlet.ServletPath;
import renretia.ui.jsp.servlet.RenreTiaServlet;
import renretia.util.JavaEncoder;

@ServletPath( path = RedirectServlet.PATH )
public class RedirectServlet extends RenreTiaServlet {

	private static final Logger logger = LoggerFactory.getLogger( RedirectServlet.class );
	public static final String PATH = "/redirect/{url}";

	private JavaEncoder encoder = new JavaEncoder();

	@Configure.Value
	private String url;

	@Override
	protected void doGet( HttpServletRequest req, HttpServletResponse resp, Config config ) throws ServletException, IOException {

		logger.trace( "Redirecting to: {}", getUrl() );

		// Only to this site: a relative address or one of this host
		if ( !isThisHost( req, getUrl() ) ) {
			resp.sendError( HttpServletResponse.SC_BAD_REQUEST, "This service only redirects to this site." );
			return;
		}

		redirect( resp );
	}

	/**
	 * @return true if the URL, relative or absolute, names the host of the request
	 */
	public static boolean isThisHost( HttpServletRequest req, String url ) {
		try {
			// The url is resolved against the full request URL, so a relative path such as /search
			// or ../a takes the request's host and passes, while an absolute address naming
			// another host fails; the host compare ignores case. A null or malformed url gives
			// false.
			return url != null && new URL( new URL( req.getRequestURL().toString() ), url ).getHost().equalsIgnoreCase( req.getServerName() );
		} catch ( MalformedURLException e ) {
			return false;
		}
	}

	protected String getUrl() {
		// Decodes on every call, so the host check and the redirect both see the same decoded
		// text.
		return encoder.decodeFromURL( url );
	}

	protected void redirect( HttpServletResponse resp ) throws IOException {
		resp.sendRedirect( getUrl() );
	}
}
