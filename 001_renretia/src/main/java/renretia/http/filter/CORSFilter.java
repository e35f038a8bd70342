/*
 * Applies the cross-origin rules to each request. init reads the three settings once. After that
 * doFilter chooses one of three paths for each request, based on its Origin header. Requests with
 * no Origin pass through untouched. Origins that are not allowed get a 403 on a preflight and no
 * CORS headers otherwise. Allowed origins get the allow headers; a preflight is answered here, and
 * any other request goes on down the chain.
 */
package renretia.http.filter;

import com.google.inject.Singleton;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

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

/**
 * Cross-origin resource sharing. Configured by the values of the "cors" config, passed as init
 * parameters: allowed-origins (comma separated, "*" for any; the default), allowed-methods (the
 * default is "GET, POST, HEAD, OPTIONS") and allowed-headers (none by default). A preflight request
 * (OPTIONS with Origin and Access-Control-Request-Method) from an allowed origin is answered here
 * with these; one from another origin is refused. Other requests from an allowed origin get
 * Access-Control-Allow-Origin and go on down the chain.
 */
@Singleton
public class CORSFilter implements Filter {

    private static final Logger logger = LoggerFactory.getLogger(CORSFilter.class);

    public static final String PARAM_ALLOWED_ORIGINS = "allowed-origins";
    public static final String PARAM_ALLOWED_METHODS = "allowed-methods";
    public static final String PARAM_ALLOWED_HEADERS = "allowed-headers";

    private static final String ANY_ORIGIN = "*";
    private static final String DEFAULT_ALLOWED_METHODS = "GET, POST, HEAD, OPTIONS";

    /**
     * Set once in init and only read afterwards by doFilter, which may run on many threads at
     * once.
     */
    private List<String> allowedOrigins;
    private String allowedMethods;
    private String allowedHeaders;

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        String origins = filterConfig.getInitParameter(PARAM_ALLOWED_ORIGINS);
        // The list is split on commas and the spaces around them, so " a.com , b.com " becomes
        // ["a.com", "b.com"]. A null or blank value becomes ["*"].
        allowedOrigins = Arrays.asList((origins == null || origins.trim().isEmpty() ? ANY_ORIGIN : origins).trim().split("\\s*,\\s*"));
        allowedMethods = filterConfig.getInitParameter(PARAM_ALLOWED_METHODS);
        // An empty value also falls back to the default; spaces alone are not treated as empty.
        if (allowedMethods == null || allowedMethods.isEmpty()) {
            allowedMethods = DEFAULT_ALLOWED_METHODS;
        }
        // This may stay null, in which case preflights get no Access-Control-Allow-Headers.
        allowedHeaders = filterConfig.getInitParameter(PARAM_ALLOWED_HEADERS);
        logger.debug("CORS allowed origins {}, methods {}, headers {}", allowedOrigins, allowedMethods, allowedHeaders);
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) servletRequest;
        HttpServletResponse response = (HttpServletResponse) servletResponse;

        String origin = request.getHeader("Origin");
        // Under the CORS standard, a preflight is an OPTIONS request that carries both Origin and
        // Access-Control-Request-Method. A plain OPTIONS request without the second header goes
        // down the chain like any other request.
        boolean preflight = origin != null && "OPTIONS".equals(request.getMethod())
                && request.getHeader("Access-Control-Request-Method") != null;

        if (origin == null) {
            // Not a cross-origin request.
            filterChain.doFilter(request, response);
        } else if (!allowedOrigins.contains(ANY_ORIGIN) && !allowedOrigins.contains(origin)) {
            // A request from an origin that is not listed is not blocked here, apart from a
            // preflight. It just gets no CORS headers, so the browser will not let the calling
            // page read the response.
            logger.debug("Origin {} is not allowed", origin);
            if (preflight) {
                response.sendError(HttpServletResponse.SC_FORBIDDEN);
            } else {
                filterChain.doFilter(request, response);
            }
        } else {
            // A wildcard list answers "*" to every origin. Otherwise the caller's origin is echoed
            // back, with Vary: Origin so that caches keep the response of each origin apart.
            if (allowedOrigins.contains(ANY_ORIGIN)) {
                response.setHeader("Access-Control-Allow-Origin", ANY_ORIGIN);
            } else {
                response.setHeader("Access-Control-Allow-Origin", origin);
                response.addHeader("Vary", "Origin");
            }
            if (preflight) {
                response.setHeader("Access-Control-Allow-Methods", allowedMethods);
                if (allowedHeaders != null && !allowedHeaders.isEmpty()) {
                    response.setHeader("Access-Control-Allow-Headers", allowedHeaders);
                }
                // The chain is not called, so the preflight ends here with an empty 200 response.
                response.setStatus(HttpServletResponse.SC_OK);
            } else {
                filterChain.doFilter(request, response);
            }
        }
    }

    @Override
    public void destroy() {
    }
}
