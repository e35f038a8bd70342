/*
 * For each HTTP request, asks the injected provider to build a context from the request and
 * response, publishes it through RenretiaContext.set, and then hands the request on down the
 * chain. Requests that are not HTTP pass through without a context being looked up.
 */
package renretia.http.filter;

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

import renretia.http.model.RenretiaContext;

/**
 * Publishes the per-request context through RenretiaContext.set before the rest of the chain runs.
 */
@Singleton
public class RenretiaContextFilter implements Filter {
    private static Logger logger = LoggerFactory.getLogger(RenretiaContextFilter.class);

    /**
     * Field injection works because Guice servlet creates this singleton filter, so one provider
     * instance serves all requests on this filter.
     */
    @Inject
    private RenretiaContextProvider renretiaContextProvider;

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
        if (servletRequest instanceof HttpServletRequest && servletResponse instanceof HttpServletResponse) {
            RenretiaContext context = renretiaContextProvider.getContext((HttpServletRequest) servletRequest, (HttpServletResponse) servletResponse);

            // A null context leaves whatever RenretiaContext already held untouched.
            if (context != null) {
                logger.trace("Setting global context holder in the request scope");
                RenretiaContext.set(context);
            }
        }

        // Runs whether or not a context was set, so a null context never blocks the request.
        filterChain.doFilter(servletRequest, servletResponse);
    }

    @Override
    public void destroy() {
    }
}
