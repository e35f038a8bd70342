/*
 * An event that carries a new comment and the context it was written in, passing both unchanged to
 * AnnotationCreated.
 */
package renretia.social.event;

import java.util.Map;

import renretia.social.model.Comment;

/**
 * Posted when a comment has been written.
 */
public class CommentCreated extends AnnotationCreated<Comment> {

	public CommentCreated( Map<String, Object> context, Comment annotation ) {
		super( context, annotation );
	}
}
