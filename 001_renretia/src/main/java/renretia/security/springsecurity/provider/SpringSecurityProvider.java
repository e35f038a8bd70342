/*
 * Converts Spring Security's current authentication into the application's User and keeps it in
 * SecurityContext so later calls reuse it; the static method does the conversion and also serves
 * callers holding any Authentication.
 */
package renretia.security.springsecurity.provider;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;

import renretia.license.LicenseRestricted;
import renretia.model.auth.AnonymousUser;
import renretia.model.auth.Role;
import renretia.model.auth.User;
import renretia.security.SecurityContext;
import renretia.security.SecurityProvider;

public class SpringSecurityProvider implements SecurityProvider {

    public static final String ANONYMOUS_USER = "anonymousUser";

    @LicenseRestricted(capability = "security")
    @Override
    public User getUser() {

        // Rebuilds when nothing is stored yet, or when Spring holds an authentication whose name
        // differs from the stored user's id; if Spring has no authentication but a user is stored,
        // that user is kept.
        if (SecurityContext.getUser() == null || (SecurityContextHolder.getContext().getAuthentication() != null &&
            !SecurityContextHolder.getContext().getAuthentication().getName().equals(SecurityContext.getUser().getId()))) {

            Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
            User user = getUser(authentication);

            SecurityContext.setUser(user);
        }

        return SecurityContext.getUser();
    }

    public static User getUser(Authentication authentication) {
        User user = new AnonymousUser();

        // A null authentication, a null principal or the "anonymousUser" principal string yields
        // an AnonymousUser; otherwise an authentication named u1 with authorities A and B becomes
        // User u1 holding roles A and B.
        if (authentication != null && authentication.getPrincipal() != null && !authentication.getPrincipal()
            .equals(ANONYMOUS_USER)) {
            user = new User(authentication.getName());
            user.setContext(authentication.getDetails());

            for (GrantedAuthority authority : authentication.getAuthorities()) {
                user.addRole(new Role(authority.getAuthority()));
            }
        }

        return user;
    }
}
