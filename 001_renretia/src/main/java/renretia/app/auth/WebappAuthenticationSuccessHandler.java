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

/**
 * After a Fusion login, copies the user's Fusion session cookie into an lw.waid cookie, then
 * continues with the saved-request redirect.
 */
public class WebappAuthenticationSuccessHandler extends SavedRequestAwareAuthenticationSuccessHandler {

    private static final Logger logger = LoggerFactory.getLogger(WebappAuthenticationSuccessHandler.class);

    /**
     * Fallback max age in seconds: 60 * 60 * 8 = 28800, which is 8 hours.
     */
    private static final int DEFAULT_SESSION_AGE = 60 * 60 * 8;

    @Override
    public void onAuthenticationSuccess(
            HttpServletRequest request,
            HttpServletResponse response,
            Authentication authentication
    ) throws ServletException, IOException {
        if (AppUtils.hasFusionHeaders(request) && authentication instanceof FusionAuthentication) {
            FusionSessionStore sessionStore = RenreTiaApplication.getInstance().getInjector().getInstance(FusionSessionStore.class);
            String username = authentication.getName();

            // Add the web app user session to the response cookies
            if (sessionStore.get(username) != null && sessionStore.get(username).getCookie() != null) {
                Cookie fusionCookie = sessionStore.get(username).getCookie();
                javax.servlet.http.Cookie cookie = new javax.servlet.http.Cookie("lw.waid", fusionCookie.getValue());
                // For example, context path /app gives the path /webapps/app.
                cookie.setPath("/webapps" + request.getContextPath());
                cookie.setSecure(fusionCookie.isSecure());
                // With no expiry date, the max age keeps its default, so the browser treats it as
                // a session cookie.
                if (fusionCookie.getExpiryDate() != null) {
                    try {
                        // Remaining lifetime in ms, divided into seconds. toIntExact throws once
                        // the difference exceeds an int, roughly 24.8 days.
                        cookie.setMaxAge(Math.toIntExact(fusionCookie.getExpiryDate().getTime() - System.currentTimeMillis()) / 1000);
                    } catch(ArithmeticException ex) {
                        logger.debug("Integer overflow detected. Setting cookie age to 8 hours");
                        cookie.setMaxAge(DEFAULT_SESSION_AGE);
                    }
                }
                logger.debug("Authentication successful - adding webapp cookie to response");
                response.addCookie(cookie);
            } else {
                logger.error("The Fusion session for user {} is invalid. Unable to persist web app session", username);
            }
        }
        // Runs on every path, so the redirect happens whether or not the cookie was set.
        super.onAuthenticationSuccess(request, response, authentication);
    }

}
