/*
 * Servlet filter that copies the Referer header of an HTTP request into a request attribute under
 * RenretiaContextProvider.REFERRER before the rest of the chain runs. Every request, HTTP or not,
 * is then passed on unchanged.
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
 * Leaves the page the caller comes from (the Referer header) on the request for the request's
 * context ("referrer"), so a signal tells the transition from that page to this request.
 */
@Singleton
public class TransitionFilter implements Filter {

    public static final String REFERER_HEADER = "Referer";

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
        if (servletRequest instanceof HttpServletRequest) {
            String referrer = ((HttpServletRequest) servletRequest).getHeader(REFERER_HEADER);
            // A request without the header, such as one whose address was typed in directly, gets
            // no attribute at all rather than a null one.
            if (referrer != null) {
                servletRequest.setAttribute(RenretiaContextProvider.REFERRER, referrer);
            }
        }

        // Reached on every path, so this filter never stops a request.
        filterChain.doFilter(servletRequest, servletResponse);
    }

    @Override
    public void destroy() {
    }
}
