/*
 * Adds the kept link's URL, title and description to the annotation fields it inherits. It is also
 * the type that an annotation's topic points to, so a bookmark can be the subject of other
 * annotations.
 */
package renretia.social.model;

/**
 * A link a user keeps, with a title and a description.
 */
public class Bookmark extends Annotation {

	private String url;
	private String title;
	private String description;

	public String getUrl() {
		return url;
	}

	public void setUrl( String url ) {
		this.url = url;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle( String title ) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription( String description ) {
		this.description = description;
	}
}
