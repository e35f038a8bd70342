/*
 * Copies content from one configured platform to another. The platform ids come from the from and
 * to values, which the servlet path carries as segments. The request's Query runs on the source
 * through a BatchPlatform, and every result it hands over is turned into Content and stored on the
 * target.
 */
package renretia.service.servlet;

import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.conf.ConfiguredPlatformProvider;
import renretia.fig.Config;
import renretia.fig.annotation.Configure;
import renretia.model.Content;
import renretia.model.Query;
import renretia.model.Response;
import renretia.model.Result;
import renretia.platform.BatchPlatform;
import renretia.platform.Platform;
import renretia.ui.jsp.servlet.ServletPath;
import renretia.ui.jsp.servlet.RenreTiaServlet;

@ServletPath( path = MigrationServlet.PATH_PREFIX + "/{from}/{to}/" )
public class MigrationServlet extends RenreTiaServlet {

	private static final Logger logger = LoggerFactory.getLogger( MigrationServlet.class );
	public static final String PATH_PREFIX = "/migrate";

	@Configure.Value
	private String from;

	@Configure.Value
	private String to;

	@Inject
	private ConfiguredPlatformProvider platformProvider;

	@Inject
	private EventBus eventBus;

	@Override
	protected void doGet( HttpServletRequest req, HttpServletResponse resp, final Query query, Config conf ) throws ServletException, IOException {

		final Platform source = platformProvider.get( from );
		final Platform target = platformProvider.get( to );

		// The subclass only logs each response; the copying happens in addResults, which receives
		// results together with their page number.
		BatchPlatform blp = new BatchPlatform( source, eventBus ) {

			@Override
			public void onResponse( Response response ) {
				logger.debug( "Got response ({} hits)", response.getHits() );
			}

			@Override
			public void addResults( List<Result> results, long page ) {

				logger.debug( "Got results for page {}", page );

				for ( Result r : results ) {

					Content c = new Content( r );
					// Dropped so the copy is stored without the source's id field.
					c.getFields().remove( "id" );
					// the search score is no content of the item (a target schema may not know it)
					c.getFields().remove( "score" );

					// One store call per result, with no batching here.
					target.store( c );

				}
			}
		};
		blp.search( query );
	}
}
