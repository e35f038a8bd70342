/*
 * Spring Security token for a user signed in through Fusion: it holds only the user name, marks
 * itself authenticated, and carries no credentials or authorities.
 */
package renretia.security.fusion;

import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.core.Authentication;

/**
 * The {@link Authentication} of a user whose credentials Fusion accepted. The principal is the
 * user name; the password is not kept, since the Fusion session stored under that name stands for
 * it.
 */
public class FusionAuthentication extends AbstractAuthenticationToken {

    private final String username;

    public FusionAuthentication(String username) {
        // No authorities are passed, so the token grants no roles.
        super(null);
        this.username = username;
        setAuthenticated(true);
    }

    @Override
    public Object getCredentials() {
        return null;
    }

    @Override
    public Object getPrincipal() {
        return username;
    }
}
