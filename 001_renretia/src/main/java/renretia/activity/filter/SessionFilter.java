/*
 * Servlet filter that, for each HTTP request, derives a token from the current user and the
 * request and asks SessionService for that caller's session, passing the response as well. It
 * stores the session id as a request attribute under RenretiaContextProvider.SESSION before
 * passing the request on. Requests that are not HTTP pass through without a session.
 */
package renretia.activity.filter;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.activity.session.Session;
import renretia.activity.session.SessionService;
import renretia.activity.util.UserTokenService;
import renretia.http.filter.RenretiaContextProvider;
import renretia.security.SecurityProvider;

/**
 * Gives every caller an activity session through the SessionService, keyed by the caller's token
 * (the user id, or the HTTP session of an anonymous caller), and leaves its id on the request for
 * the request's context ("session"), so even the first request of a visit, which does not carry
 * the session cookie yet, is tracked under it.
 */
@Singleton
public class SessionFilter implements Filter {

    private static final Logger logger = LoggerFactory.getLogger(SessionFilter.class);

    @Inject
    private SessionService sessionService;

    @Inject
    private SecurityProvider securityProvider;

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
        // Both casts are needed: the token is derived from the HTTP request, and the session
        // service is given the HTTP response.
        if (servletRequest instanceof HttpServletRequest && servletResponse instanceof HttpServletResponse) {
            HttpServletRequest request = (HttpServletRequest) servletRequest;
            String token = UserTokenService.getToken(securityProvider.getUser(), request);
            // The response goes along so the service can write to it; this has to happen before
            // the chain runs and the response is committed.
            Session session = sessionService.get(request, (HttpServletResponse) servletResponse, token);

            logger.trace("Activity session {} for {}", session.getId(), token);
            // Set before filterChain.doFilter so that code further down the chain, which builds
            // the request's context, finds the id.
            request.setAttribute(RenretiaContextProvider.SESSION, session.getId());
        }

        filterChain.doFilter(servletRequest, servletResponse);
    }

    @Override
    public void destroy() {
    }
}
