/*
 * After a successful login that arrived with Fusion headers and produced a FusionAuthentication,
 * copies the user's Fusion session cookie value into a web app cookie so that later requests can
 * be matched to a stored security context. The Fusion session store is fetched from the
 * application injector on each call and read by username. Whatever happens in that branch, control
 * then passes to the saved-request handling of the parent class, which performs the redirect.
 */
package renretia.app.auth;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.cookie.Cookie;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.Authentication;
import org.springframework.security.web.authentication.SavedRequestAwareAuthenticationSuccessHandler;

import renretia.RenreTiaApplication;
import renretia.fusion.AppUtils;
import renretia.fusion.api.session.FusionSessionStore;
import renretia.security.fusion.FusionAuthentication;

public class WebappAuthenticationSuccessHandler extends SavedRequestAwareAuthenticationSuccessHandler {

    private static final Logger logger = LoggerFactory.getLogger(WebappAuthenticationSuccessHandler.class);
    private static final int DEFAULT_SESSION_AGE = 28800; // 8 hours

    @Override
    public void onAuthenticationSuccess(HttpServletRequest request,
                                        HttpServletResponse response,
                                        Authentication authentication) throws ServletException, IOException {

        if (AppUtils.hasFusionHeaders(request) && authentication instanceof FusionAuthentication) {


            FusionSessionStore sessionStore = RenreTiaApplication
                    .getInstance()
                    .getInjector()
                    .getInstance(FusionSessionStore.class);

            String username = authentication.getName();

            // Without a stored session or cookie, no web app cookie is written and only an error
            // is logged.
            if (sessionStore.get(username) != null && sessionStore.get(username).getCookie() != null) {

                Cookie fusionCookie = sessionStore.get(username).getCookie();
                javax.servlet.http.Cookie cookie = new javax.servlet.http.Cookie(WebappConstants.WEB_APP_SESSION_COOKIE_NAME, fusionCookie.getValue());
                cookie.setPath(WebappConstants.PROXY_CONTEXT_PATH + request.getContextPath());
                cookie.setSecure(fusionCookie.isSecure());

                // With no expiry date, the max age stays at the servlet default, so the cookie
                // lasts only until the browser closes.
                if (fusionCookie.getExpiryDate() != null) {
                    try {
                        // Max age is in seconds, so the millisecond gap to the expiry is converted
                        // to int first and then divided: an expiry one hour away gives 3,600,000
                        // ms and a max age of 3600. A gap beyond the int range, about 24.8 days,
                        // throws and falls back to 28800 seconds.
                        cookie.setMaxAge(Math.toIntExact(fusionCookie.getExpiryDate().getTime() - System.currentTimeMillis())/1000);
                    }
                    catch (ArithmeticException ex) {
                        logger.debug("Integer overflow detected. Setting cookie age to 8 hours");
                        cookie.setMaxAge(DEFAULT_SESSION_AGE);
                    }
                }

                logger.debug("Authentication successful - adding webapp cookie to response");
                response.addCookie(cookie);
            }
            else {
                logger.error("The Fusion session for user {} is invalid. Unable to persist web app session", username);
            }
        }

        // Runs after the cookie is added, because the parent's redirect commits the response and
        // headers added later would be lost.
        super.onAuthenticationSuccess(request, response, authentication);
    }
}
