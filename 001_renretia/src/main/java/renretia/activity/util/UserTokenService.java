package renretia.activity.util;

import javax.servlet.http.HttpServletRequest;

import renretia.model.auth.AnonymousUser;
import renretia.model.auth.User;

public class UserTokenService {

	/**
	 * The prefix used for anonymous user tokens.
	 */
	public final static String ANONYMOUS_USER_PREFIX = "anon_";
	
	/**
	 * Returns the user's token based on whether they are logged in.
	 * If no user exists, or the user is anonymous, then the request's
	 * session ID is used as the user token.
	 * 
	 * @param user The user
	 * @param request The servlet request
	 * @return The user token
	 */
	public final static String getToken(User user, HttpServletRequest request) {
		// Anonymous users and a missing user both fall back to the session, so each browser
		// session gets its own token.
		if (user != null && !(user instanceof AnonymousUser)) {
			return user.getId();
		} else {
			// getSession() creates a session when none exists. The prefix marks the token as
			// anonymous.
			return ANONYMOUS_USER_PREFIX + request.getSession().getId();
		}
	}
	
}
