package renretia.license;

import com.google.inject.Inject;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Intercepts methods annotated with {@link LicenseRestricted} and checks with a {@link LicenseManager} provided by
 * guice to determine if the current product license grants access to that method.
 *
 */
public class LicenseRestrictionChecker implements MethodInterceptor {
    private static final Logger logger = LoggerFactory.getLogger(LicenseRestrictionChecker.class);

    @Inject
    private LicenseManager licenseManager;

    /**
     * Lets Guice create the interceptor and fill licenseManager by field injection. The other
     * constructor is for building it directly.
     */
    public LicenseRestrictionChecker() {
    }

    public LicenseRestrictionChecker(final LicenseManager licenseManager)    {
        this.licenseManager = licenseManager;
    }

    /* (non-Javadoc)
        * @see org.aopalliance.intercept.MethodInterceptor#invoke(org.aopalliance.intercept.MethodInvocation)
        */
    @Override
    public Object invoke(MethodInvocation invocation) throws Throwable {
        if (logger.isTraceEnabled()) {
            logger.trace("Intercepting method '" + invocation.getMethod().getName() + "' in " + invocation.getMethod().getDeclaringClass());
        }

        // Assumes the intercepted method carries LicenseRestricted. A method without it gives a
        // null restriction and a NullPointerException on the next line.
        LicenseRestricted restriction = invocation.getMethod().getAnnotation(LicenseRestricted.class);

        // check the license for this particular method
        if (!restriction.capability().equals("")) {
            licenseManager.isValid(restriction.capability());
        } else {
            licenseManager.isValid();
        }

        // otherwise this license is valid, proceed to the method
        if (logger.isTraceEnabled()) {
            logger.trace(licenseManager.getClass() + " granted access to method '" + invocation.getMethod().getName() + "' in class " + invocation.getMethod().getDeclaringClass());
        }

        // The method runs whenever isValid returns without throwing.
        return invocation.proceed();
    }
}
