package renretia.security.filter;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.security.Security;
import renretia.security.SecurityContext;

/**
 * Authentication filter that always lets the request through. The wrapper reports a configured or
 * built-in remote user, never the one on the request, and that user becomes the request's user.
 */
@Singleton
public class AddDummyUserFilter implements AuthenticationFilter {

    private static final Logger logger = LoggerFactory.getLogger(AddDummyUserFilter.class);

    public static final String SECURITY_LDAP_USER = "security.ldap.user";

    @Inject
    @Security
    private Properties securityProperties;

    @Override
    public void init() {
        logger.info("Configuring Filter to add a dummy user to all HTTP requests!");
    }

    @Override
    public boolean filter(HttpServletRequest request, HttpServletResponse response) throws Exception {
        HttpServletRequest dummyRequest = new HttpServletRequestWrapper(request) {
            @Override
            public String getRemoteUser() {
                String userName = "DOMAIN\\MyUser";
                // The security.ldap.user property replaces the built-in default name. Without it,
                // every caller resolves to the same account.
                if (securityProperties != null && securityProperties.containsKey(SECURITY_LDAP_USER)) {
                    userName = securityProperties.getProperty(SECURITY_LDAP_USER);
                }

                logger.debug("Adding " + userName + " as RemoteUser to all HTTP requests!");

                return userName;
            }
        };

        // The request itself goes on unwrapped, so the remote user is taken into the
        // SecurityContext as RemoteUserFilter takes the request's.
        SecurityContext.setUser(RemoteUserFilter.toUser(dummyRequest.getRemoteUser()));

        return true;
    }

    @Override
    public void destroy() {

    }

}
