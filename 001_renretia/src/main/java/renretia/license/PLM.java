package renretia.license;

import com.google.common.eventbus.EventBus;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.padlocksoftware.padlock.license.ImportException;
import net.padlocksoftware.padlock.license.License;
import net.padlocksoftware.padlock.license.LicenseIO;
import net.padlocksoftware.padlock.license.TestResult;
import net.padlocksoftware.padlock.validator.Validator;
import net.padlocksoftware.padlock.validator.ValidatorException;
import net.padlocksoftware.padlock.validator.plugins.ExpiredPlugin;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PLM extends AbstractLicenseManager {


    private static final Logger logger = LoggerFactory.getLogger(PLM.class);

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 milliseconds, which fits in an int, so the multiplication
     * does not overflow.
     */
    private static final int CHECK_CACHE_INTERVAL = 24 * 60 * 60 * 1000; // One day
    /**
     * The leading slash makes the classpath lookup resolve from the resource root rather than
     * relative to this class's package.
     */
    public static final String DEFAULT_LICENSE_FILE_NAME = "/renretia.lic";
    public static final String PARAMETER_LICENSE_FILE_PATH = "renretia.license.path";
    private static final String FILE_PREFIX = "file://";

    /**
     * If host-name lookup throws, the outer catch is reached before any search, so both host and
     * license stay null.
     */
    private String host = null;
    /**
     * The reference is final but the time is changed in place by isValid through setTime.
     */
    private final Date nextCheck;
    /**
     * Holds the last result of checkValidity and is false until the first check completes.
     */
    private boolean valid;
    /**
     * Stays empty unless a license is loaded, in which case loadCapabilities replaces it.
     */
    private Map<String, Capability> capabilities = new HashMap<String, Capability>();
    private License license;

    /**
     * Hex-encoded public key that the Validator uses to check the license signature.
     */
    private static final String publicKey =
                             "308201b73082012c06072a8648ce3804013082011f02818100fd7f5381"
                             + "1d75122952df4a9c2eece4e7f611b7523cef4400c31e3f80b65126694"
                             + "55d402251fb593d8d58fabfc5f5ba30f6cb9b556cd7813b801d346ff2"
                             + "6660b76b9950a5a49f9fe8047b1022c24fbba9d7feb7c61bf83b57e7c"
                             + "6a8a6150f04fb83f6d3c51ec3023554135a169132f675f3ae2b61d72a"
                             + "eff22203199dd14801c70215009760508f15230bccb292b982a2eb840"
                             + "bf0581cf502818100f7e1a085d69b3ddecbbcab5c36b857b97994afbb"
                             + "fa3aea82f9574c0b3d0782675159578ebad4594fe6710710818"
                             + "0b449167123e84c281613b7cf09328cc8a6e13c167a8b547c8d28e0a3"
                             + "ae1e2bb3a675916ea37f0bfa213562f1fb627a01243bcca4f1bea8519"
                             + "089a883dfe15ae59f06928b665e807b552564014c3bfecf492a038184"
                             + "000281807a73c580ca20a92cc8061f54e38b44fb45b446fb68418763"
                             + "19ddad9318134ec58d40ae3263044538e9da5f6c4b013f66db233a291"
                             + "aaf151e12c4e8d12a5eca2a018f7291cb42d1422bd06ec5f89bcf2ca3"
                             + "ed95f9187a9c3bf97b82376ebc471ab3a099cad9291ddc9f00000db6f"
                             + "d0fb33f459bbe131ca05bc446951bc255f8f0";

    public PLM() {
        this(null);
    }

    public PLM(EventBus eventBus) {
        this(DEFAULT_LICENSE_FILE_NAME, eventBus);
    }

    /**
     * Looks up the license file name at the provided path. The search is in the following order:
     *
     * 1. If there is a System Property named 'renretia.license.path', it attempts to load using it, and can locate it
     * as either a directory or a file reference. If it is a directory it will attempt to load the given license file name
     * from that location.
     *
     * 2. If there is no System Property and the given license file name starts with 'file://', it loads it from the local filesystem.
     *
     * 3. Otherwise, it searches for the given license file name on the classpath resources, and loads it if possible.
     *
     * 4. If no license has been loaded, then searches the user directory {HOME}/renretia.lic
     *
     * @param licenseFileName name or path of the license file to look for
     */
    public PLM(String licenseFileName, EventBus eventBus) {

        // The event bus may be null when the no-argument constructor is used.
        super(eventBus);

        try
        {
            // First, add the hostname, as it is used to match the license data
            host = InetAddress.getLocalHost().getHostName();

            if (System.getProperty(PARAMETER_LICENSE_FILE_PATH) != null && !System.getProperty(PARAMETER_LICENSE_FILE_PATH).isEmpty())
            {
                // The System Property is set, so use that

                String sysPropPath = System.getProperty(PARAMETER_LICENSE_FILE_PATH);

                logger.info("Found license path System Property, attempting to load from {}", sysPropPath);

                File sysPropFile = new File(cleanFilePath(sysPropPath));

                // The System Property location could refer to either a directory, a file, or not exist

                if (sysPropFile.isDirectory()) {

                    // If it's a directory, check for the existence of the license file there
                    File licenseFile = new File(sysPropFile, licenseFileName);

                    // In a directory, only a regular file with the given name is imported;
                    // otherwise license stays null and the home fallback runs.
                    if (licenseFile.isFile()) {

                        // The License file exists, so use this by default
                        license = LicenseIO.importLicense(licenseFile);
                        logger.info("Loaded license {} from System Property directory path", licenseFileName);
                    }
                }
                else
                {
                    if (sysPropFile.isFile()) {

                        // The System Property refers directly to the file name, use it
                        license = LicenseIO.importLicense(sysPropFile);
                        logger.info("Loaded license file from System Property path");
                    } else {

                        // Distinguishes an existing path that is neither a file nor a directory
                        // from a missing path, for the log message only.
                        if (sysPropFile.exists()) {

                            logger.info("Unable to load license from {} as path does not refer to a file or a directory", sysPropPath);
                        } else {

                            logger.info("Unable to load license from {} as path does not exist", sysPropPath);
                        }
                    }
                }

            } else if (licenseFileName.startsWith(FILE_PREFIX)) {
                logger.info("Attempting to load license from local filesystem path, {}", licenseFileName);
                File licenseFile = new File(cleanFilePath(licenseFileName));
                // Uses exists rather than isFile, so a directory at that path reaches
                // importLicense.
                if (licenseFile.exists()) {
                    license = LicenseIO.importLicense(licenseFile);
                    logger.info("Loaded license from local filesystem path");
                }
            } else {
                try {
                    logger.info("Searching classpath for license file with name {}", licenseFileName);
                    // When the lookup returns null, license stays null and the code falls through
                    // to the home directory.
                    InputStream stream = getClass().getResourceAsStream(licenseFileName);
                    if (stream != null) {
                        license = LicenseIO.importLicense(getClass().getResourceAsStream(licenseFileName));
                        logger.info("Loaded license from classpath");
                    }
                } catch (IOException ioe) {
                    // Only the classpath branch catches its own IOException, so only this strategy
                    // still reaches the home fallback after a read failure.
                    logger.error("Unable to read license file from resource {}, trying user's home directory as a fallback", ioe);
                }
            }

            // If it can't be found in the specified locations, then default to often used location in the user's home
            if (license == null)
            {
                File licenseFile = new File(System.getProperty("user.home"), DEFAULT_LICENSE_FILE_NAME);
                // Reassigned so that the "Using license file" log reports the path actually used.
                licenseFileName = licenseFile.getAbsolutePath();
                logger.info("Looking for license file {} in user's home directory", licenseFileName);
                // getLicense catches and logs its own failures, so a missing or bad home file
                // leaves license null rather than throwing.
                license = getLicense(licenseFile);
            }

        } catch (UnknownHostException uhe) {
            logger.error("Failed to get hostname", uhe);
        } catch (LicenseException ex) {
            logger.error("License not valid", ex);
        } catch (IOException e) {
            logger.error("License not valid", e);
        }

        // Capabilities are derived only from a successfully loaded license.
        if (license != null) {
            logger.info("Using license file {}", licenseFileName);
            capabilities = loadCapabilities(license);
        } else {
            logger.error("No valid license file was found - application will not startup correctly!");
        }

        // Starting at construction time means a call to isValid made after this moment runs a full
        // check.
        this.nextCheck = new Date();
    }

    private License getLicense(File file) {
        License license = null;
        try {
            license = LicenseIO.importLicense(file);
        } catch (UnknownHostException uhe) {
            logger.error("Failed to get hostname", uhe);
        } catch (LicenseException ex) {
            logger.error("License not valid", ex);
        } catch (IOException e) {
            logger.error("License not valid", e);
        }
        return license;
    }

    /**
     * Rechecks at most once per CHECK_CACHE_INTERVAL. For example, a passing check at time T sets
     * nextCheck to T + 86,400,000, and calls before then return true from the cache. If that check
     * had failed, calls before then throw INVALID.
     */
    @Override
    public boolean isValid() throws LicenseException{
        if (new Date().after(nextCheck)) {
            // nextCheck is moved forward before validating, so if checkValidity throws, valid
            // keeps its previous value and that value is reused until the next day.
            nextCheck.setTime(System.currentTimeMillis() + CHECK_CACHE_INTERVAL);
            return valid = checkValidity();
        } else if (valid) {
            return true;
        } else {
            throw new LicenseException(LicenseException.Type.INVALID);
        }
    }

    @Override
    public boolean isValid(String capability) throws LicenseException {
        // isValid may throw before hasCapability is reached; a missing capability throws with a
        // message naming it.
        if (isValid() && hasCapability(capability)) {
            return true;
        } else {
            throw new LicenseException(LicenseException.Type.INVALID, null, "You are not licensed for " + capability);
        }
    }

    /**
     * Checks presence only; the capability's value is not examined.
     */
    protected boolean hasCapability(String capability) {
        return capabilities.containsKey(capability);
    }

    private boolean checkValidity() throws LicenseException {
        valid = checkValidity(license, host);
        return valid;
    }

    /**
     * Builds a Validator from the license and the public key, adds the host-name and expiry
     * plugins, and returns whether the resulting state is valid.
     */
    public static boolean checkValidity(License license, String host) throws LicenseException {
         // Create a Validator instance with the public key and license
         try {
            Validator validator = new Validator(license, publicKey);

            HostNameValidator hostNameValidator = new HostNameValidator(host);
            validator.addPlugin(hostNameValidator);

            ExpiredPlugin expiredPlugin = new ExpiredPlugin();
            validator.addPlugin(expiredPlugin);

            return (validator.validate().isValid());

         } catch (ImportException ex) {
            // Bad license file
            throw new LicenseException(LicenseException.Type.BAD_FILE, ex);

         } catch (ValidatorException e) {
            // Verification failed, check why with getFailedTests()
            List<TestResult> failedTests = e.getLicenseState().getFailedTests();
            // Logs each failed test's message before converting the failure into an INVALID
            // LicenseException that wraps the cause.
            Iterator<TestResult> iterator = failedTests.iterator();
            while (iterator.hasNext()) {
               TestResult testResult = iterator.next();
               logger.error(testResult.getTest().getFailedMessage());
            }
            throw new LicenseException(LicenseException.Type.INVALID, e);
         }
    }
    @Override
    public Date getExpirationDate() {
        // A floating period is counted from the call time and added in milliseconds, so the
        // returned date moves forward with every call.
        if (license.getFloatingExpirationPeriod() != null) {
            return new Date(new Date().getTime() + license.getFloatingExpirationPeriod());
        } else {
            return license.getExpirationDate();
        }
    }

    @Override
    public String getLicensedEmailAddress() {
        // Reads the "email" property, which loadCapabilities excludes from the capability map.
        return license.getProperty("email");
    }

    @Override
    public String getLicensedHostName() {
        return license.getProperty("host");
    }

    @Override
    public Capability getLicensedCapability(String capability) {
        return capabilities.get(capability);
    }

    @Override
    public Collection<Capability> getLicensedModules() {
        // HashMap.values returns a view, so later changes to this map show through it.
        return capabilities.values();
    }

    @Override
    public void destroy() {
        // Stops the license monitor provided by AbstractLicenseManager.
        shutdownLicenseMonitor();
    }

    private String cleanFilePath(String path) {
        return path.startsWith(FILE_PREFIX)
                ? path.substring(FILE_PREFIX.length())
                : path;
    }

    /**
     * Makes two passes over the properties. Plain properties become capabilities directly, while
     * expandable names are collected first and expanded only after all plain ones are in place, so
     * merges see them.
     */
    protected static Map<String, Capability> loadCapabilities(final License license) {

        Map<String, Capability> modules = new HashMap<String, Capability>();
        Set<String> capabilitiesToExpand = new HashSet<String>();

        // A license with no properties yields an empty map.
        if (license.getProperties() == null) {
            return modules;
        }

        for (Object prop : license.getProperties().keySet()) {
            // Non-String keys are ignored.
            if (prop.getClass().equals(String.class)) {
                String capabilityName = (String) prop;
                // "email" and "host" describe the licensee and are not capabilities.
                if (!capabilityName.equals("email")
                        && !capabilityName.equals("host")) {

                    if (!modules.containsKey(capabilityName)) {

                        if (ExpandableCapability.isExpandable(capabilityName)) {
                            capabilitiesToExpand.add(capabilityName);
                        } else {
                            // The capability's value is the license property stored under the same
                            // name.
                            modules.put(capabilityName, new Capability(prop.toString(), license.getProperty(prop.toString())));
                        }
                    }
                }
            }
        }

        if (!capabilitiesToExpand.isEmpty()) {

            Set<Capability> capabilitiesToAdd = new HashSet<Capability>();

            for (String capabilityName : capabilitiesToExpand) {
                // Collecting into a set removes duplicates that several expandable names may
                // produce.
                capabilitiesToAdd.addAll(ExpandableCapability.expandCapability(capabilityName));
            }

            for (Capability c : capabilitiesToAdd) {

                // An expanded capability that shares its name with an existing entry is merged
                // with it; the order of the set decides which entries merge first.
                if (modules.containsKey(c.getName())) {
                    // If capability already exists then do a merge
                    Capability merged = Capability.merge(c, modules.get(c.getName()));
                    // If merge returns null, the existing entry is left unchanged.
                    if (merged != null) {
                        modules.put(merged.getName(), merged);
                    }
                } else {
                    // If capability doesn't already exist then add to collection
                    modules.put(c.getName(), c);
                }
            }
        }

        return modules;
    }
}
