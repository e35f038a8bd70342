/*
 * Spring Security context repository that, for requests carrying Fusion headers, keeps security
 * contexts in the shared web app store instead of the HTTP session. Saving keys a context by the
 * user's Fusion session cookie value, the same value WebappAuthenticationSuccessHandler copies
 * into the web app cookie, and loading reads that cookie back to find it. Requests without Fusion
 * headers, and header requests whose cookie finds nothing, use the parent's HTTP session behaviour
 * for loading.
 */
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

public class WebappSessionSecurityContextRepository extends HttpSessionSecurityContextRepository {

    private static final Logger logger = LoggerFactory.getLogger(WebappSessionSecurityContextRepository.class);

    @Override
    public SecurityContext loadContext(HttpRequestResponseHolder requestResponseHolder) {

        HttpServletRequest request = requestResponseHolder.getRequest();

        // If the current session has fusion headers then we need to determine whether the user has been
        // logged in via an external app or directly via fusion.
        if (AppUtils.hasFusionHeaders(request)) {

            Cookie[] cookies = request.getCookies();

            // If there are any cookies set then load the context via the cookie value.
            // The existence of the webapp cookie means that the user previously authenticated
            // via an external app.
            if (cookies != null) {

                Optional<Cookie> cookie = Arrays.stream(cookies)
                        .filter(c -> c.getName().equals(WebappConstants.WEB_APP_SESSION_COOKIE_NAME))
                        .findFirst();

                if (cookie.isPresent()) {

                    // A stale or unknown cookie value, for example after the store's entry
                    // expired, yields null here and falls through to the session lookup.
                    SecurityContext securityContext = loadContext(cookie.get());

                    if (securityContext != null) {
                        logger.debug("Loading security context from store via web app cookie");
                        return securityContext;
                    }
                }
            }
        }

        // Reached when there are no Fusion headers, no cookies, no web app cookie, or no stored
        // context for its value.
        return super.loadContext(requestResponseHolder);
    }

    private SecurityContext loadContext(Cookie webAppCookie) {

        WebappSecurityContext webappSecurityContext = getWebappSecurityContextStore().get(webAppCookie.getValue());

        return webappSecurityContext != null ? webappSecurityContext.getSecurityContext() : null;
    }

    @Override
    public void saveContext(SecurityContext context, HttpServletRequest request, HttpServletResponse response) {

        // With Fusion headers the parent is never called, so nothing is written to the HTTP
        // session; an authentication that is not a FusionAuthentication is saved nowhere.
        if (AppUtils.hasFusionHeaders(request)) {

            Authentication authentication = context.getAuthentication();

            if (authentication instanceof FusionAuthentication) {

                FusionSessionStore sessionStore = RenreTiaApplication
                        .getInstance()
                        .getInjector()
                        .getInstance(FusionSessionStore.class);

                FusionSession session = sessionStore.get(authentication.getName());

                WebappSecurityContextStore securityContextStore = getWebappSecurityContextStore();

                if (session != null) {

                    // This is the value the success handler put in the web app cookie, which is
                    // why loadContext can find the entry by it.
                    String sessionId = session.getCookie().getValue();

                    // An existing entry is left untouched: the store expires entries a fixed time
                    // after write, so putting again would restart that countdown and let it
                    // outlive the Fusion session.
                    if (!securityContextStore.has(sessionId)) {

                        logger.debug("Saving security context for session {}", sessionId);

                        WebappSecurityContext webappSecurityContext = new WebappSecurityContext((FusionAuthentication) authentication);
                        securityContextStore.add(sessionId, webappSecurityContext);
                    }
                } else {
                    logger.debug("Fusion session has been invalidated - removing web app session if it hasn't already been removed.");
                    // No Fusion session for the user means it ended, so every stored context whose
                    // principal equals this name is removed, matching what the logout subscriber
                    // does.
                    securityContextStore.removeUser((String) authentication.getPrincipal());
                }
            }
        } else {
            super.saveContext(context, request, response);
        }
    }

    /**
     * Gets the instance of the store used to store the application sessions
     *
     * @return {@link WebappSecurityContextStore}
     */
    private WebappSecurityContextStore getWebappSecurityContextStore() {
        // Resolved from the injector on each call; the store class is annotated as a singleton, so
        // this is the same instance the logout subscriber clears.
        return RenreTiaApplication
                .getInstance()
                .getInjector()
                .getInstance(WebappSecurityContextStore.class);
    }
}
