package renretia.app.auth;

import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextImpl;

import renretia.security.fusion.FusionAuthentication;

/**
 * Used to decorate {@link FusionAuthentication} with a {@link SecurityContext} so that the user
 * can be loaded from the security context store e.g. {@link org.springframework.security.web.context.HttpSessionSecurityContextRepository}
 */
public class WebappSecurityContext {

    private SecurityContext securityContext;

    /**
     * Each instance gets its own SecurityContextImpl. It is independent of the context bound to
     * the current thread.
     */
    public WebappSecurityContext(FusionAuthentication fusionAuthentication) {
        SecurityContext securityContext = new SecurityContextImpl();
        securityContext.setAuthentication(fusionAuthentication);
        this.securityContext = securityContext;
    }

    public SecurityContext getSecurityContext() {
        return securityContext;
    }
}
