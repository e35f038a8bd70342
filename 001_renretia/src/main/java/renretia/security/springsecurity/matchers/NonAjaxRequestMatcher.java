/*
 * Matches requests whose URI contains none of the three service path fragments; a URI containing
 * any of them, anywhere in the path, does not match.
 */
package renretia.security.springsecurity.matchers;

import javax.servlet.http.HttpServletRequest;

import org.springframework.security.web.util.matcher.RequestMatcher;

public class NonAjaxRequestMatcher implements RequestMatcher {
    @Override
    public boolean matches(HttpServletRequest request) {
        return !request.getRequestURI().contains("/renretia/api") &&
            !request.getRequestURI().contains("/renretia/services") &&
            !request.getRequestURI().contains("/renretia/secure/services");
    }
}
