package renretia.license;

import com.google.inject.Inject;
import com.google.inject.Provider;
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

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This filter checks the license scope (developer vs. commercial) and checks if
 * the "Host" header starts with 127.0.0.1 or localhost.
 */
@Singleton
public class LicenseRestrictionFilter implements Filter {
    private static final Logger logger = LoggerFactory.getLogger(LicenseRestrictionFilter.class);
    private static final String ENVIRONMENT = "environment";
    private static final String DEVELOPER = "developer";
    private static final String HOST_HEADER = "Host";
    private static final String[] LOCALHOST = {"localhost", "127.0.0.1"};

    /**
     * False unless init finds the developer scope, so without a manager or capability every
     * request passes.
     */
    private boolean isDeveloperLicense;

    @Inject
    private Provider<LicenseManager> licenseManagerProvider;

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        LicenseManager licenseManager = licenseManagerProvider.get();
        if (licenseManager != null) {
            // Under the singleton binding in LicenseRestrictionsModule this second get returns the
            // same manager.
            Capability capability = licenseManagerProvider.get().getLicensedCapability(ENVIRONMENT);
            if (capability != null) {
                if (capability.containsScope(DEVELOPER)) {
                    isDeveloperLicense = true;
                }
            }
            else {
                logger.error("Unable to determine license scope.");
            }
        }
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
        if (isDeveloperLicense && !StringUtils.startsWithAny(((HttpServletRequest) servletRequest).getHeader(HOST_HEADER), LOCALHOST)) {
            // The log names the client address, not the Host header value.
            logger.error("It appears that this application is being accessed from another machine ({}). Your Renretia license is a developer license and is only for use on a single-user machine. For testing or QA purposes please purchase a non-production license.", servletRequest.getRemoteAddr());
            ((HttpServletResponse)servletResponse).sendError(HttpServletResponse.SC_FORBIDDEN);

        } else {
            filterChain.doFilter(servletRequest, servletResponse);
        }
    }

    @Override
    public void destroy() {
    }
}
