/*
 * Answers REST lookups of the values of one facet that match typed text. The request's query
 * parameters build a Query, which is cut down to a single document with only the named facet
 * enabled; a non-empty facetQuery also adds an optional filter on the facet or on a given field.
 * The chosen platform runs the search, and the returned facet's values are matched again in memory
 * against the text and capped at the page size the caller asked for. A missing facet or any
 * failure gives an empty list.
 */
package renretia.service.rest.service;

import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.UriInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.conf.ConfiguredPlatformProvider;
import renretia.model.FacetFilter;
import renretia.model.Filter;
import renretia.model.Query;
import renretia.model.Response;
import renretia.model.Value;
import renretia.platform.Platform;
import renretia.search.QueryFactory;
import renretia.security.SecurityProvider;
import renretia.service.rest.util.JAXUtils;

@Path( SearchWithinFacetResource.SERVICE_URL )
public class SearchWithinFacetResource {

	private static final Logger logger = LoggerFactory.getLogger( SearchWithinFacetResource.class );

	public static final String SERVICE_URL = "/core/services/search/facet";
	public static final String MATCH_PARTIAL = "partial";
	public static final String MATCH_SUFFIX = "suffix";
	public static final String MATCH_PREFIX = "prefix";

	/**
	 * Optional binding: when no SecurityProvider is bound this stays null and searches run with no
	 * user set.
	 */
	@Inject( optional = true )
	private SecurityProvider securityProvider;

	@Inject
	private QueryFactory queryFactory;

	@Inject
	private ConfiguredPlatformProvider platformProvider;

	@GET
	@Path( "/{facetName}/in/{platformId}" )
	@Produces( { MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML } )
	public List<FacetFilter> search( @Context UriInfo uriInfo, @PathParam( "facetName" ) String facetName, @PathParam( "platformId" ) String platformId, @QueryParam( "facetQuery" ) String facetQuery, @QueryParam( "match" ) String matchParameter ) {
		// Delegates with no facetField, so any filter goes on the facet's own name.
		return search( uriInfo, facetName, platformId, null, facetQuery, matchParameter );
	}

	@GET
	@Path( "/{facetName}/in/{platformId}/on/{facetField}" )
	@Produces( { MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML } )
	public List<FacetFilter> search( @Context UriInfo uriInfo, @PathParam( "facetName" ) String facetName, @PathParam( "platformId" ) String platformId, @PathParam( "facetField" ) String facetField, @QueryParam( "facetQuery" ) String facetQuery, @QueryParam( "match" ) String matchParameter ) {

		// Unknown or absent match values fall back to PARTIAL; suffix maps to LEFT_PARTIAL and
		// prefix to RIGHT_PARTIAL, e.g. prefix with "ber" keeps "Berlin" while suffix does not.
		Filter.Match match = Filter.Match.PARTIAL;
		if ( matchParameter != null ) {
			if ( matchParameter.equalsIgnoreCase( MATCH_PARTIAL ) ) {
				match = Filter.Match.PARTIAL;
			} else if ( matchParameter.equalsIgnoreCase( MATCH_SUFFIX ) ) {
				match = Filter.Match.LEFT_PARTIAL;
			} else if ( matchParameter.equalsIgnoreCase( MATCH_PREFIX ) ) {
				match = Filter.Match.RIGHT_PARTIAL;
			}
		}

		Query query = queryFactory.fromParameters( JAXUtils.getQueryParameters( uriInfo ) );

		// Read before restrictQuery overwrites the results per page with 1, so this number limits
		// how many facet values come back, not how many documents.
		int numberToShow = (int)query.getResultsPerPage();

		restrictQuery( query, facetName );

		if ( facetQuery != null ) {
			// Lowered to match the lowercased display values below, which makes the in-memory
			// match case-insensitive; the search filter also gets the lowered text.
			facetQuery = facetQuery.toLowerCase();
		}

		if ( hasFacetQuery( facetQuery ) ) {
			// An empty facetField counts as absent, so the filter falls back to the facet name.
			String field = ( facetField != null && !facetField.isEmpty() ) ? facetField : facetName;
			addFilterToQuery( query, field, facetQuery, match );
		}

		return searchForFacetFilters( query, platformId, facetName, facetQuery, numberToShow, match );
	}

	private void restrictQuery( Query query, String facetName ) {
		// Only the facet values are needed, so a single document is fetched.
		query.setResultsPerPage( 1 );
		query.setMaxResults( 1 );
		query.setFacets( facetName );
		query.setFacetsEnabled( true );
	}

	private boolean hasFacetQuery( String facetQuery ) {
		return facetQuery != null && facetQuery.length() > 0;
	}

	private void addFilterToQuery( Query query, String field, String value, Filter.Match match ) {
		Filter<String> filter = new Filter<>( field, new Value( value ) );
		filter.setOptional( Filter.Optional.VALUE );
		// Uses the same match mode as the in-memory check in searchForFacetFilters.
		filter.setMatch( match );
		query.addFilter( filter );
	}

	private List<FacetFilter> searchForFacetFilters( Query query, String platformId, String facetName, String facetQuery, int numberToShow, Filter.Match match ) {

		if ( securityProvider != null ) {
			logger.trace( "Adding user [{}] to query", securityProvider.getUser() );
			query.setUser( securityProvider.getUser() );
		}

		query.addOtherParameter( "excludeFacet", false );

		try {

			Platform platform = platformProvider.get( platformId );
			Response response = platform.search( query );

			// A response without the facet is logged and falls through to the empty list.
			if ( response.getFacets().containsKey( facetName ) ) {

				List<FacetFilter> sourceFilters = response.getFacet( facetName ).getFilters();
				List<FacetFilter> filters = new ArrayList<>( numberToShow );

				if ( hasFacetQuery( facetQuery ) ) {

					// Stops once numberToShow values are kept and skips values with no display
					// text; e.g. PARTIAL with "ar" and a limit of 2 over Paris, Berlin, Arles,
					// Varna keeps Paris and Arles, then breaks.
					for ( FacetFilter filter : sourceFilters ) {

						if ( filters.size() == numberToShow ) {
							break;
						}

						if ( filter.getValue() != null && filter.getValue().getDisplay() != null ) {

							String filterValue = filter.getValue().getDisplay().toLowerCase();

							if ( ( match == Filter.Match.RIGHT_PARTIAL && filterValue.startsWith( facetQuery ) )
							|| ( match == Filter.Match.LEFT_PARTIAL && filterValue.endsWith( facetQuery ) )
							|| ( match == Filter.Match.PARTIAL && filterValue.contains( facetQuery ) ) ) {
								filters.add( filter );
							}
						}
					}
				} else {
					// Without text, the platform's list is used as it is and only trimmed below.
					filters = sourceFilters;
				}

				// subList gives a view over the list, capped at numberToShow.
				return filters.size() > numberToShow ? filters.subList( 0, numberToShow ) : filters;
			} else {
				logger.warn( "Facet {} not present in the search response", facetName );
			}
		} catch ( Exception e ) {
			logger.error( "Failed to get suggestions", e );
		}

		// Also reached when the platform lookup or the search throws.
		return Collections.EMPTY_LIST;
	}
}
