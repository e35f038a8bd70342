/*
 * Authenticates each request from HttpServletRequest.getRemoteUser. A missing or blank remote user
 * gets a 401 and stops the request; otherwise toUser builds the User, which is stored in
 * SecurityContext for the rest of the thread's request.
 */
package renretia.security.filter;

import com.google.inject.Singleton;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.model.auth.User;
import renretia.security.SecurityContext;

/**
 * Takes the user the container (or a single sign-on in front of it) authenticated, the request's
 * remote user, into the SecurityContext. A "DOMAIN\name" remote user becomes user "name" of domain
 * "DOMAIN". A request without a remote user is refused with a 401.
 */
@Singleton
public class RemoteUserFilter implements AuthenticationFilter {

    private static final Logger logger = LoggerFactory.getLogger(RemoteUserFilter.class);

    /**
     * A single backslash, as in "DOMAIN\name".
     */
    public static final char DOMAIN_SEPARATOR = '\\';

    @Override
    public void init() {
        logger.info("Taking the user of each request from its remote user");
    }

    @Override
    public boolean filter(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String remoteUser = request.getRemoteUser();

        // A name that is only whitespace counts as missing.
        if (remoteUser == null || remoteUser.trim().isEmpty()) {
            logger.debug("No remote user for {} - refusing the request", request.getRequestURI());
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
            return false;
        }

        SecurityContext.setUser(toUser(remoteUser.trim()));
        return true;
    }

    /**
     * The name (without the domain) is both the user's id and name.
     */
    static User toUser(String remoteUser) {
        // Only the first backslash splits: "A\B\c" gives name "B\c" and domain "A". A leading
        // backslash, as in "\name", gives name "name" and no domain, because a domain needs
        // separator > 0.
        int separator = remoteUser.indexOf(DOMAIN_SEPARATOR);
        String name = separator >= 0 ? remoteUser.substring(separator + 1) : remoteUser;

        User user = new User(name);
        user.setName(name);
        if (separator > 0) {
            user.setDomain(remoteUser.substring(0, separator));
        }
        return user;
    }

    /**
     * Holds no resources, so there is nothing to release.
     */
    @Override
    public void destroy() {

    }
}
