/*
 * Stores each request's servlet path in the request attribute "original-path" before passing the
 * request on. Code further down can then read the path the request arrived with, even if the
 * servlet path changes later, for example on a forward.
 */
package renretia.http.filter;

import com.google.inject.Singleton;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class RequestPathFilter implements Filter {
    private static final Logger logger = LoggerFactory.getLogger(RequestPathFilter.class);
    public static final String ORIGINAL_PATH = "original-path";

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
        logger.trace("Running request path filter...");

        // The cast assumes an HTTP request; any other request type fails here with a
        // ClassCastException.
        HttpServletRequest request = (HttpServletRequest) servletRequest;
        String originalPath = request.getServletPath();

        // The root path is stored as an empty path
        if (originalPath.equalsIgnoreCase("/")) {
            originalPath = "";
        }

        logger.trace("Setting original path attribute to: {}", originalPath);

        // For example "/search" is stored as "/search", and "/" as an empty string.
        request.setAttribute(ORIGINAL_PATH, originalPath);

        filterChain.doFilter(servletRequest, servletResponse);
    }

    @Override
    public void destroy() {
    }
}
