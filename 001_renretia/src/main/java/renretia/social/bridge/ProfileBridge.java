/*
 * Indexes a Profile by its user id for Hibernate Search, passes strings through, and turns null or
 * anything else into an empty string.
 */
package renretia.social.bridge;

import org.hibernate.search.bridge.StringBridge;

import renretia.social.model.Profile;

public class ProfileBridge implements StringBridge {

	@Override
	public String objectToString( Object object ) {

		if ( object instanceof String ) {
			return object.toString();
		} else if ( object instanceof Profile ) {
			return ( (Profile)object ).getUserId();
		}

		return "";
	}
}
