/*
 * Event carrying a newly created annotation and, optionally, the Query in effect; the context
 * constructor also passes the map to Event.
 */
package renretia.social.event;

import java.util.Map;

import renretia.event.Event;
import renretia.model.Query;
import renretia.social.model.Annotation;

public class AnnotationCreated<T extends Annotation> extends Event {

	protected T annotation;
	protected Query query;

	public AnnotationCreated() {
	}

	public AnnotationCreated( T annotation ) {
		this.annotation = annotation;
	}

	public AnnotationCreated( Map<String, Object> context, T annotation ) {

		super( context );

		if ( context != null && context.containsKey( "query_object" ) ) {
			// The entry must hold a Query, or the cast throws ClassCastException; without the key,
			// query stays null until setQuery.
			this.query = (Query)context.get( "query_object" );
		}

		this.annotation = annotation;
	}

	public T getAnnotation() {
		return annotation;
	}

	public Query getQuery() {
		return query;
	}

	public void setQuery( Query query ) {
		this.query = query;
	}
}
