/*
 * Holds one process-wide application object that builds the Guice injector, checks the license and
 * later tears modules down. A caller gets it through getInstance and calls a start overload; every
 * overload ends in the two-argument form. That form logs a banner, builds the injector from the
 * module loader, posts InjectorReady on the loader's event bus, logs the license state and finally
 * registers an alert subscriber. getInjector starts the application with the default loader if no
 * injector exists yet, and shutdown needs an injector to be present. Modules recorded with
 * addModule are destroyed by shutdown in the order they were added.
 */
package renretia;

import com.google.inject.Guice;
import com.google.inject.Injector;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.servlet.ServletContext;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.event.InjectorReady;
import renretia.license.Capability;
import renretia.license.LicenseException;
import renretia.license.LicenseManager;

public class RenreTiaApplication {

    private static final Logger logger = LoggerFactory.getLogger(RenreTiaApplication.class);

    /**
     * Created lazily by getInstance; the constructor is private, so this is the only instance the
     * class makes.
     */
    private static RenreTiaApplication INSTANCE;

    private Injector injector;

    /**
     * Filled only through addModule and returned as is by getModules; shutdown destroys these in
     * list order.
     */
    private List<RenreTiaModule> modules = new ArrayList <RenreTiaModule>();

    /**
     * Set when the single instance is constructed, that is on the first getInstance call, not when
     * start runs.
     */
    private Date startTime = new Date();

    private RenreTiaApplication() {
        // singleton
    }

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static RenreTiaApplication getInstance() {
        if(INSTANCE == null) {
            INSTANCE = new RenreTiaApplication();
        }
        return INSTANCE;
    }


    /**
     * Mode
     *
     * @description The running mode of the application
     */
    public enum Mode {

        PRODUCTION("production"),

        DEVELOPMENT("development");

        private String mode;

        private Mode(String mode) {
            this.mode = mode;
        }

        public static Mode get(String mode) {
            // Only the text dev, in any letter case, selects DEVELOPMENT; null, blank,
            // "production" and even "development" all give PRODUCTION.
            if (!StringUtils.isBlank(mode) && mode.equalsIgnoreCase("dev")) {
                return DEVELOPMENT;
            }
            return PRODUCTION;
        }

        /**
         * Returns the lower-case label, so PRODUCTION prints as production; start upper-cases it
         * again for its log line.
         */
        public String toString() {
            return this.mode;
        }
    }

    /**
     * Starts the RenreTia application with the default module loader
     */
    public void start() {
        start(new renretia.Start());
    }


    /**
     * Starts the RenreTia application with the provided injector module
     *
     * @param moduleLoader
     */
    public void start(AbstractRenreTiaModule moduleLoader) {
        start(moduleLoader, null);
    }

    /**
     * Starts the RenreTia application with the provided injector module
     *
     * @param moduleLoader
     * @param context
     */
    public void start(AbstractRenreTiaModule moduleLoader, ServletContext context) {

        // Reads the Implementation-Version entry of the package's jar manifest; when the class is
        // loaded without that entry, the log shows <unknown>.
        String version = this.getClass().getPackage().getImplementationVersion() != null ? this.getClass().getPackage().getImplementationVersion() : "<unknown>";

        logger.info("");
        logger.info("                                                            ");
        logger.info(" \u2588\u2588\u2588\u2588\u2557 \u2588\u2588\u2588\u2588\u2588\u2557 \u2588\u2588\u2588\u2588\u2588\u2557   \u2588\u2588\u2588\u2588\u2588\u2557\u2588\u2588\u2588\u2588\u2588\u2588\u2557\u2588\u2588\u2557 \u2588\u2588\u2557\u2588\u2588\u2588\u2588\u2588\u2557 \u2588\u2588\u2557 \u2588\u2588\u2588\u2588\u2557 ");
        logger.info("\u2588\u2588\u2554\u2550\u2588\u2588\u2557\u2588\u2588\u2554\u2550\u2588\u2588\u2557\u2588\u2588\u2554\u2550\u2588\u2588\u2557  \u2588\u2588\u2554\u2550\u2550\u255d\u255a\u2550\u2588\u2588\u2554\u2550\u255d\u2588\u2588\u2551 \u2588\u2588\u2551\u2588\u2588\u2554\u2550\u2588\u2588\u2557\u2588\u2588\u2551\u2588\u2588\u2554\u2550\u2588\u2588\u2557");
        logger.info("\u2588\u2588\u2588\u2588\u2588\u2588\u2551\u2588\u2588\u2588\u2588\u2588\u2554\u255d\u2588\u2588\u2588\u2588\u2588\u2554\u255d  \u2588\u2588\u2588\u2588\u2588\u2557  \u2588\u2588\u2551  \u2588\u2588\u2551 \u2588\u2588\u2551\u2588\u2588\u2551 \u2588\u2588\u2551\u2588\u2588\u2551\u2588\u2588\u2551 \u2588\u2588\u2551");
        logger.info("\u2588\u2588\u2554\u2550\u2588\u2588\u2551\u2588\u2588\u2554\u2550\u2550\u255d \u2588\u2588\u2554\u2550\u2550\u255d   \u255a\u2550\u2550\u2588\u2588\u2551  \u2588\u2588\u2551  \u2588\u2588\u2551 \u2588\u2588\u2551\u2588\u2588\u2551 \u2588\u2588\u2551\u2588\u2588\u2551\u2588\u2588\u2551 \u2588\u2588\u2551");
        logger.info("\u2588\u2588\u2551 \u2588\u2588\u2551\u2588\u2588\u2551    \u2588\u2588\u2551      \u2588\u2588\u2588\u2588\u2588\u2551  \u2588\u2588\u2551  \u255a\u2588\u2588\u2588\u2588\u2554\u255d\u2588\u2588\u2588\u2588\u2588\u2554\u255d\u2588\u2588\u2551\u255a\u2588\u2588\u2588\u2588\u2554\u255d");
        logger.info("\u255a\u2550\u255d \u255a\u2550\u255d\u255a\u2550\u255d    \u255a\u2550\u255d      \u255a\u2550\u2550\u2550\u2550\u255d  \u255a\u2550\u255d   \u255a\u2550\u2550\u2550\u255d \u255a\u2550\u2550\u2550\u2550\u255d \u255a\u2550\u255d \u255a\u2550\u2550\u2550\u255d ");
        logger.info("                                                            ");
        logger.info("                    Lovingly crafted in");
        logger.info("                         Cambridge");
        logger.info("");
        logger.info("");
        logger.info("     App Studio is starting in {} mode...", getMode().toString().toUpperCase());
        logger.info("");
        logger.info("");
        logger.info("Built with Appkit version {}", version);
        logger.info("");

        // The loader gets the context before the injector is built, so it already holds it when
        // passed into InitializerModule; the context is null when called through the shorter
        // overloads.
        moduleLoader.setServletContext(context);
        this.injector = Guice.createInjector(new InitializerModule(moduleLoader, context));
        // Posted after the injector field is assigned, so a subscriber reacting to it can call
        // getInjector without triggering a second start.
        moduleLoader.eventBus.post(new InjectorReady());

        logger.info("App Studio Guice Injector ready!");
        logger.info("");

        // Stays empty when the lookup fails, so the license failure branch below then compares the
        // licensed host against an empty name.
        String host = "";
        try {
            host = InetAddress.getLocalHost().getHostName();
            logger.info("Host: " + host);
            logger.info("");
        } catch (UnknownHostException uhe) {
            logger.error("Failed to get hostname", uhe);
        }

        LicenseManager licenseManager = this.injector.getInstance(LicenseManager.class);

        // A LicenseException thrown anywhere in this block skips the rest of the success logging
        // and jumps to the diagnosis below; start carries on either way.
        try {

            licenseManager.isValid(); // force method call so that license is verified

            if (licenseManager.getExpirationDate() != null) {
                logger.info("License VALID until "
                      + licenseManager.getExpirationDate());
            } else {
                logger.info("License VALID - Never Expires");
            }

            logger.info("Licensed host: " + licenseManager.getLicensedHostName());
            logger.info("Licensed email address: " + licenseManager.getLicensedEmailAddress());
            logger.info("Licensed modules:");

            for (Capability module : licenseManager.getLicensedModules()) {
                // Example: a capability with limitations and scope X logs "> name(scope: X)",
                // while one without limitations logs unlimited as its scope.
                logger.info("> " + module.getName()+"(scope: "+ (module.hasLimitations()? module.getScope() : "unlimited")+")");
            }

        } catch (LicenseException le) {

            // Each check below only logs a warning and none stops startup; expiry is reported only
            // when a date exists and lies before now.
            if (licenseManager.getExpirationDate() != null) {
                if (licenseManager.getExpirationDate().before(new Date())) {
                    logger.warn("License is NOT VALID - EXPIRED on "
                          + licenseManager.getExpirationDate());
                }
            }

            if (!licenseManager.getLicensedHostName().equals(host)) {

                // A licensed host of * matches any host, so no host warning is logged for it.
                if (!licenseManager.getLicensedHostName().equals("*")) {
                    logger.warn("License is NOT VALID for: " + host);
                    logger.warn("License only valid for: "
                          + licenseManager.getLicensedHostName());
                }
            }

            if (licenseManager.getLicensedEmailAddress() == null) {
                logger.warn("License is NOT VALID without an email address");
            }

            logger.warn("");
            logger.warn("Functionality will be RESTRICTED - please contact support@vendor.example");
        }

        logger.info("");

        // Registered last, after InjectorReady was posted, so this subscriber does not receive
        // that event, only events posted afterwards.
        moduleLoader.eventBus.register(new ApplicationAlertSubscriber());

    }


    /**
     * Returns the Guice injector that was used to start the application,
     * starting the application first if it has not been started yet
     */
    public Injector getInjector() {

        // Lazily starts the whole application with the default loader, banner and license check
        // included, when neither start nor setInjector has run yet.
        if (this.injector == null) {
            logger.warn("Injector not initialised, starting App Studio automatically!");
            start(new renretia.Start());
        }

        return injector;
    }

    /**
     * Sets the Guice injector.
     *
     * @param injector
     */
    public void setInjector(Injector injector) {
        // Replaces the injector without running start, so no InjectorReady event or license check
        // happens, and getInjector no longer auto-starts while it is non-null.
        this.injector = injector;
    }

    /**
     * Returns all modules that are loaded into the framework
     */
    public List<RenreTiaModule> getModules() {
        // Returns the backing list itself, so changes made by a caller change what shutdown
        // destroys.
        return this.modules;
    }


    /**
     * Adds a module that is loaded by the framework to the application
     *
     * @param module
     */
    public void addModule(RenreTiaModule module) {
        // Duplicates are kept; a module added twice is destroyed twice at shutdown.
        this.modules.add(module);
    }

    /**
     * Shuts down the application by destroying the license manager and
     * each loaded module
     */
    public void shutdown() {

        logger.info("Shutting down...");

        // Needs start or setInjector to have run first; this call sits outside the per-module try,
        // so an exception here ends shutdown before any module is destroyed.
        injector.getInstance(LicenseManager.class).destroy();

        for (RenreTiaModule module : modules) {
            // A failure in one module is logged and the loop moves on, so every remaining module
            // still gets its destroy call.
            try {
                module.destroy();
            } catch(Exception ex) {
                logger.error("Unable to destroy module: {}", module.getClass().getSimpleName(),  ex);
            }
        }
    }


    /**
     * Returns the mode that the application was started up in
     */
    public static final Mode getMode() {
        // Read from the system property on every call. For example, -Drenretia.mode=dev gives
        // DEVELOPMENT, and an unset property gives PRODUCTION.
        return Mode.get(System.getProperty(PARAM_MODE));
    }


    /**
     * Returns the date at which the application was started up
     */
    public Date getStartTime() {
        return startTime;
    }


    public static final String PARAM_MODE = "renretia.mode";


}
