/*
 * Registers two servlet filters for page requests and the secure URL patterns. The first runs
 * every bound authentication filter in turn, and the second runs every bound authorisation filter.
 * Guice applies filters in registration order, so authentication runs before authorisation on each
 * request. Each wrapper stops at the first member filter that returns false or throws, and then
 * does not pass the request down the chain. Only the authorisation wrapper answers a refusal
 * itself, with a 403, while the authentication wrapper clears the SecurityContext user before and
 * after each request.
 */
package renretia.security;

import com.google.inject.Inject;
import com.google.inject.servlet.ServletModule;

import java.io.IOException;
import java.util.Iterator;
import java.util.Set;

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

import renretia.http.RequestPathPatterns;
import renretia.security.filter.AuthenticationFilter;
import renretia.security.filter.AuthorisationFilter;

public class SecurityFilterExecutionModule extends ServletModule {

    private static final Logger logger = LoggerFactory.getLogger(SecurityFilterExecutionModule.class);

    /**
     * Extra URL patterns given to filter() along with the configured page-requests pattern, so JSP
     * pages and every path under /renretia/ pass through both wrappers.
     */
    public static final String[] SECURE_URL_PATTERNS = new String[]{
            "*.jsp",
            "/renretia/*"
    };

    /**
     * Supplied by the caller; only its page-requests pattern is read, once for each wrapper, while
     * the servlets are configured.
     */
    private RequestPathPatterns requestPathPatterns;

    public SecurityFilterExecutionModule(RequestPathPatterns requestPathPatterns) {
        this.requestPathPatterns = requestPathPatterns;
    }


    @Override
    protected void configureServlets() {


        logger.info("Registering Authentication Filters...");
        filter(requestPathPatterns.getPageRequestsPattern(), SECURE_URL_PATTERNS).through(
                new Filter() {

                    // Filled by Guice from the AuthenticationFilter set bound in SecurityModule,
                    // which iterates in binding order. The set may be empty, in which case every
                    // request passes straight down the chain.
                    @Inject
                    private Set<AuthenticationFilter> authFilters;

                    public void init(FilterConfig filterConfig) throws ServletException {

                        logger.info("Initialising SecurityFilters...");

                        for (Iterator<AuthenticationFilter> i = this.authFilters.iterator(); i.hasNext(); ) {
                            AuthenticationFilter auth = i.next();
                            auth.init();
                            logger.info("> AuthenticationFilter [{}] initialised!", auth.getClass().getSimpleName());
                        }
                    }

                    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {

                        boolean success = true;
                        // clear any user left over from a previous request
                        SecurityContext.setUser(null);
                        // The loop condition ends the run at the first filter that returns false,
                        // so later filters are not called for that request.
                        for (Iterator<AuthenticationFilter> i = this.authFilters.iterator(); i.hasNext() && success; ) {
                            AuthenticationFilter filter = i.next();

                            if (logger.isTraceEnabled()) {
                                logger.trace("Filtering with [{}]", filter.getClass().getName());
                            }
                            try {
                                // The casts are inside the try, so a request that is not HTTP
                                // raises ClassCastException, which is logged and counted as a
                                // refusal like any other exception.
                                success = filter.filter((HttpServletRequest) servletRequest, (HttpServletResponse) servletResponse);
                            } catch (Exception e) {
                                logger.error("Failed to invoke filter", e);
                                success = false;
                            }
                        }

                        // On refusal the chain stops without anything being written here, so any
                        // response comes from the refusing filter. The user is forgotten once the
                        // request is done, so the next request on this thread does not see it.
                        try {
                            if (success) {
                                filterChain.doFilter(servletRequest, servletResponse);
                            }
                        } finally {
                            SecurityContext.setUser(null);
                        }
                    }

                    // Calls destroy on every member filter when the container takes this wrapper
                    // out of service.
                    public void destroy() {
                        for (Iterator<AuthenticationFilter> i = this.authFilters.iterator(); i.hasNext(); ) {
                            AuthenticationFilter auth = i.next();
                            auth.destroy();
                        }
                    }

                }
        );

        logger.info("Registering Authorisation Filters...");

        filter(requestPathPatterns.getPageRequestsPattern(), SECURE_URL_PATTERNS).through(
                new Filter() {

                    // Filled from the AuthorisationFilter set bound in SecurityModule, in the
                    // order those bindings were added there.
                    @Inject
                    private Set<AuthorisationFilter> authFilters;


                    public void init(FilterConfig filterConfig) throws ServletException {

                        for (Iterator<AuthorisationFilter> i = this.authFilters.iterator(); i.hasNext(); ) {
                            AuthorisationFilter auth = i.next();
                            auth.init();
                            logger.info("> AuthorisationFilter  [{}] initialised!", auth.getClass().getSimpleName());
                        }
                    }

                    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {

                        boolean success = true;
                        // Same short-circuit rules as authentication: stop at the first false or
                        // exception, and an empty set lets the request through.
                        for (Iterator<AuthorisationFilter> i = this.authFilters.iterator(); i.hasNext() && success; ) {
                            AuthorisationFilter filter = i.next();

                            if (logger.isTraceEnabled()) {
                                logger.trace("Filtering with [{}]", filter.getClass().getName());
                            }
                            try {
                                success = filter.filter((HttpServletRequest) servletRequest, (HttpServletResponse) servletResponse);
                            } catch (Exception e) {
                                logger.error("Failed to invoke filter", e);
                                success = false;
                            }
                        }

                        // all the checks are done - now chain the filter
                        if (success) {
                            // now chain the filter
                            filterChain.doFilter(servletRequest, servletResponse);
                        } else {
                            // Unlike the authentication wrapper, this one writes the refusal
                            // itself as a 403 error response.
                            logger.error("Authorisation chain failed - returning 403");
                            ((HttpServletResponse) servletResponse).sendError(HttpServletResponse.SC_FORBIDDEN);
                        }

                    }

                    public void destroy() {
                        for (Iterator<AuthorisationFilter> i = this.authFilters.iterator(); i.hasNext(); ) {
                            AuthorisationFilter auth = i.next();
                            auth.destroy();
                        }
                    }
                }
        );
    }
}
