/*
 * Servlet filter that copies an HTTP request's User-Agent header into a request attribute under
 * RenretiaContextProvider.USER_AGENT. It then passes every request, HTTP or not, on unchanged.
 */
package renretia.activity.filter;

import com.google.inject.Singleton;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import renretia.http.filter.RenretiaContextProvider;

/**
 * Leaves the caller's user agent (the User-Agent header) on the request for the request's context
 * ("user_agent"), so signals tell which browser or client they came from.
 */
@Singleton
public class UserAgentFilter implements Filter {

    /**
     * HttpServletRequest.getHeader matches header names without regard to case, so this spelling
     * also finds "user-agent".
     */
    public static final String USER_AGENT_HEADER = "User-Agent";

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
        if (servletRequest instanceof HttpServletRequest) {
            String userAgent = ((HttpServletRequest) servletRequest).getHeader(USER_AGENT_HEADER);
            // A client that sends no User-Agent gets no attribute rather than a null one.
            if (userAgent != null) {
                servletRequest.setAttribute(RenretiaContextProvider.USER_AGENT, userAgent);
            }
        }

        // Runs whatever the header held, so a missing header never blocks the request.
        filterChain.doFilter(servletRequest, servletResponse);
    }

    @Override
    public void destroy() {
    }
}
