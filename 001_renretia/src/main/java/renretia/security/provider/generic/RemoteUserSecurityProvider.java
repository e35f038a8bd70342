/*
 * Reads the user from the thread's SecurityContext, which RemoteUserFilter fills for each request.
 */
package renretia.security.provider.generic;

import renretia.model.auth.User;
import renretia.security.SecurityContext;
import renretia.security.SecurityProvider;

/**
 * The user RemoteUserFilter took from the request's remote user (security.type "generic").
 */
public class RemoteUserSecurityProvider implements SecurityProvider {

    @Override
    public User getUser() {
        // Null when no filter has set a user on this thread.
        return SecurityContext.getUser();
    }
}
