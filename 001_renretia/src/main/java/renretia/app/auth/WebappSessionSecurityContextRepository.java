package renretia.app.auth;

import java.util.Arrays;
import java.util.Optional;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.web.context.HttpRequestResponseHolder;
import org.springframework.security.web.context.HttpSessionSecurityContextRepository;

import renretia.RenreTiaApplication;
import renretia.fusion.AppUtils;
import renretia.fusion.api.session.FusionSession;
import renretia.fusion.api.session.FusionSessionStore;
import renretia.security.fusion.FusionAuthentication;

/**
 * For requests with Fusion headers, contexts live in WebappSecurityContextStore, found through the
 * lw.waid cookie. Other requests use the standard HTTP session.
 */
public class WebappSessionSecurityContextRepository extends HttpSessionSecurityContextRepository {

    private static final Logger logger = LoggerFactory.getLogger(WebappSessionSecurityContextRepository.class);

    @Override
    public SecurityContext loadContext(HttpRequestResponseHolder requestResponseHolder) {
        HttpServletRequest request = requestResponseHolder.getRequest();

        // Attempt to load security context from request cookie
        if (AppUtils.hasFusionHeaders(request)) {
            Cookie[] cookies = request.getCookies();

            if (cookies != null) {
                // Only the first lw.waid cookie is used. Its value is the store key.
                Optional<Cookie> cookie = Arrays.stream(cookies).filter((c) -> c.getName().equals("lw.waid")).findFirst();

                if (cookie.isPresent()) {
                    SecurityContext securityContext = loadContext(cookie.get());

                    if (securityContext != null) {
                        logger.debug("Loading security context from store via web app cookie");
                        return securityContext;
                    }
                }
            }
        }

        // Missing headers, cookies or stored context all fall back to the HTTP session.
        return super.loadContext(requestResponseHolder);
    }

    /**
     * Returns null when the store has no entry for the cookie value.
     */
    private SecurityContext loadContext(Cookie webAppCookie) {
        WebappSecurityContext webappSecurityContext = getWebappSecurityContextStore().get(webAppCookie.getValue());
        return webappSecurityContext != null ? webappSecurityContext.getSecurityContext() : null;
    }

    @Override
    public void saveContext(SecurityContext context, HttpServletRequest request, HttpServletResponse response) {
        if (AppUtils.hasFusionHeaders(request)) {
            Authentication authentication = context.getAuthentication();

            if (authentication instanceof FusionAuthentication) {
                FusionSessionStore sessionStore = RenreTiaApplication.getInstance().getInjector().getInstance(FusionSessionStore.class);
                FusionSession session = sessionStore.get(authentication.getName());
                WebappSecurityContextStore securityContextStore = getWebappSecurityContextStore();

                if (session != null) {
                    // The Fusion cookie value is the store key, the same value the success handler
                    // copies into lw.waid.
                    String sessionId = session.getCookie().getValue();

                    // An existing entry is left in place, so repeated saves do not reset its
                    // expiry time.
                    if (!securityContextStore.has(sessionId)) {
                        logger.debug("Saving security context for session {}", sessionId);
                        WebappSecurityContext webappSecurityContext = new WebappSecurityContext((FusionAuthentication) authentication);
                        securityContextStore.add(sessionId, webappSecurityContext);
                    }
                } else {
                    logger.debug("Fusion session has been invalidated - removing web app session if it hasn't already been removed.");
                    // Removes every stored context for this principal. The cast requires a String
                    // principal.
                    securityContextStore.removeUser((String) authentication.getPrincipal());
                }
            }
        } else {
            // Requests with Fusion headers never save to the HTTP session.
            super.saveContext(context, request, response);
        }
    }

    /**
     * The store is a singleton, so each lookup returns the same shared instance.
     */
    private WebappSecurityContextStore getWebappSecurityContextStore() {
        return RenreTiaApplication.getInstance().getInjector().getInstance(WebappSecurityContextStore.class);
    }

}
