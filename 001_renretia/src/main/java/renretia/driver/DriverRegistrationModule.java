/*
 * Deregisters JDBC drivers when the module is destroyed, and configure binds nothing. On destroy,
 * every driver known to DriverManager is checked. Only drivers whose class loader equals the
 * current thread's context class loader are removed, so drivers loaded elsewhere stay registered
 * for other users of that loader.
 */
package renretia.driver;

import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Enumeration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.AbstractRenreTiaModule;
import renretia.RenreTiaModule;

/**
 * Takes care of JDBC driver registration
 *
 */
public class DriverRegistrationModule extends AbstractRenreTiaModule {

    private static final Logger logger = LoggerFactory.getLogger(DriverRegistrationModule.class);

    public DriverRegistrationModule() {
        super(RenreTiaModule.Priority.LOWEST);
    }

    @Override
    protected void configure() {
    }

    @Override
    public void destroy() {
        deregisterDrivers();
    }

    private void deregisterDrivers() {
        deregisterJdbcDrivers();
    }

    private void deregisterJdbcDrivers() {
        // The context loader is read at destroy time, so destroy must run on a thread whose
        // context loader is this application's.
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        Enumeration<Driver> drivers = DriverManager.getDrivers();
        while (drivers.hasMoreElements()) {
            Driver driver = drivers.nextElement();
            ClassLoader driverClassLoader = driver.getClass().getClassLoader();

            // A null loader means the bootstrap loader, which never matches, so such a driver is
            // skipped with a trace message.
            if (driverClassLoader != null && driverClassLoader.equals(classLoader)) {
                try {
                    logger.info("De-registering JDBC driver {}", driver);
                    DriverManager.deregisterDriver(driver);
                } catch (SQLException ex) {
                    logger.debug("Unable to de-register JDBC driver {}:", driver, ex);
                }
            } else {
                logger.trace("The JDBC driver {} cannot be de-registered as it was not loaded by this application", driver);
            }
        }
    }
}
