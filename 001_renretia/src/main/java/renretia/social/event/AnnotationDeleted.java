/*
 * Carries a deleted annotation; it extends no Event and holds no context or query.
 */
package renretia.social.event;

import renretia.social.model.Annotation;

public class AnnotationDeleted<T extends Annotation> {

	protected T annotation;

	public AnnotationDeleted( T annotation ) {
		this.annotation = annotation;
	}

	public T getAnnotation() {
		return annotation;
	}
}
