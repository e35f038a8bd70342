/*
 * Identifies an annotation's creator and holds nothing but the user id, which is fixed when the
 * profile is built.
 */
package renretia.social.model;

/**
 * The profile of a user who makes annotations, known by the user's id.
 */
public class Profile {

	private final String userId;

	public Profile( String userId ) {
		this.userId = userId;
	}

	public String getUserId() {
		return userId;
	}
}
