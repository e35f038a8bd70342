/*
 * An event that carries a new bookmark and the context it was made in, passing both unchanged to
 * AnnotationCreated.
 */
package renretia.social.event;

import java.util.Map;

import renretia.social.model.Bookmark;

/**
 * Posted when a bookmark has been made.
 */
public class BookmarkCreated extends AnnotationCreated<Bookmark> {

	public BookmarkCreated( Map<String, Object> context, Bookmark annotation ) {
		super( context, annotation );
	}
}
