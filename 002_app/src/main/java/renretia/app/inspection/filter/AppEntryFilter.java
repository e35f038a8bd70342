/*
 * Servlet filter that marks each request it sees with whether the app has been set up, then always
 * passes the request on down the chain. The check reads the platforms.fusion.data configuration
 * node on every request. The result is stored as a Boolean under APP_SET_UP for the page to read.
 */
package renretia.app.inspection.filter;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.fig.Config;
import renretia.fig.Fig;

/**
 * Runs when a page of the app is entered and tells the page whether the app has been set up: the
 * request attribute APP_SET_UP is true once the app's Fusion platform names its Fusion app
 * (platforms.fusion.data fusion-app, written by the setup and needed to publish the app).
 */
@Singleton
public class AppEntryFilter implements Filter {

    private static final Logger logger = LoggerFactory.getLogger(AppEntryFilter.class);

    /**
     * Request attribute name; its value is always a Boolean.
     */
    public static final String APP_SET_UP = "app-set-up";

    @Inject
    private Fig fig;

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        // Read on every entry, so a setup made while the app runs is seen once the configuration
        // is reloaded.
        Config data = fig.get("platforms", "fusion", "data");
        // The && chain stops early: a missing node or missing key gives false without reading a
        // value, and a present but empty value is false too.
        boolean setUp = data != null && data.has("fusion-app") && !data.value("fusion-app").as_string().isEmpty();

        logger.trace("App entered; set up: {}", setUp);
        request.setAttribute(APP_SET_UP, setUp);

        // The flag never blocks anything: the chain runs whether the app is set up or not.
        chain.doFilter(request, response);
    }

    @Override
    public void destroy() {
    }
}
