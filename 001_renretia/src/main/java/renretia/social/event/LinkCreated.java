/*
 * An event for a new link, carried as a plain Annotation because no link subtype is used; the
 * context and the annotation go to AnnotationCreated unchanged.
 */
package renretia.social.event;

import java.util.Map;

import renretia.social.model.Annotation;

/**
 * Posted when a user has linked to a target; the activity signal records it as a link.
 */
public class LinkCreated extends AnnotationCreated<Annotation> {

	public LinkCreated( Map<String, Object> context, Annotation annotation ) {
		super( context, annotation );
	}
}
