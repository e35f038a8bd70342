/*
 * Adds only the written text to the annotation fields it inherits.
 */
package renretia.social.model;

/**
 * A remark a user writes about a target.
 */
public class Comment extends Annotation {

	private String text;

	public String getText() {
		return text;
	}

	public void setText( String text ) {
		this.text = text;
	}
}
