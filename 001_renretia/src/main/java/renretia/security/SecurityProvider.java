package renretia.security;

import renretia.model.auth.User;

/**
 * Gives the user of the request being handled. Which provider is bound depends on the "security"
 * config (see SecurityModule): none set gives a provider whose user is always null.
 */
public interface SecurityProvider {

    /**
     * @return the current user; null when security is disabled or no user is known
     */
    User getUser();
}
