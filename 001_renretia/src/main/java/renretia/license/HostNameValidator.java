package renretia.license;

import net.padlocksoftware.padlock.license.License;
import net.padlocksoftware.padlock.license.LicenseTest;
import net.padlocksoftware.padlock.license.TestResult;
import net.padlocksoftware.padlock.validator.ValidationParameters;
import net.padlocksoftware.padlock.validator.ValidatorPlugin;

/**
 * Check this machine's hostname matches the "host" property contained in the license.
 * A "host" property of * allows any host; one starting with * matches any hostname ending with the rest of it.
 * @see net.padlocksoftware.padlock.validator.ValidatorPlugin#validate(net.padlocksoftware.padlock.license.License, net.padlocksoftware.padlock.validator.ValidationParameters)
 */
public class HostNameValidator implements ValidatorPlugin {

    private static final String NAME = "Hostname validation";

    private static final String DESCRIPTION = "Checks if the 'host' license property matches the hostname of the server as reported by Java.";

    private static final String HOST_PROPERTY = "host";

    private static final String ANY_HOST = "*";

    private String hostname;

    public HostNameValidator(final String hostname) {
        this.hostname = hostname;
    }

    /**
     * Validation method with three cases of success;
     * 1. 'host' matches hostname
     * 2. 'host' is a single asterisk in which case we accept any hostname.
     * 3. 'host' starts with an asterisk, we strip off this character and check if 'hostname' ends with 'host'
     */
    @Override
    public TestResult validate(final License license, final ValidationParameters validationParameters) {
        boolean passed = false;
        // A missing or empty "host" property, or a null or empty hostname, fails at once. Even "*"
        // cannot pass without a known hostname.
        if(license != null && license.getProperty(HOST_PROPERTY) != null && !license.getProperty(HOST_PROPERTY).isEmpty() &&
                this.hostname != null && !this.hostname.isEmpty()) {
            String hostProperty = license.getProperty(HOST_PROPERTY);
            // Exact and suffix matches ignore case. "*.example.com" loses its "*" and passes
            // "Web1.Example.com" but not "example.com". Only the "*" is removed, so "*example.com"
            // also passes "otherexample.com".
            if(hostProperty.equalsIgnoreCase(this.hostname) || hostProperty.equals(ANY_HOST) ||
                    (hostProperty.startsWith(ANY_HOST) &&
                            this.hostname.toLowerCase().endsWith(hostProperty.substring(ANY_HOST.length()).toLowerCase()))) {
                passed = true;
            }
        }
        // Every result carries the same LicenseTest; only passed differs.
        return new TestResult(getLicenseTest(), passed);

    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getDescription() {
        return DESCRIPTION;
    }

    private LicenseTest getLicenseTest() {
        return new LicenseTest("renretia.license.hostname", "Hostname test", "The host matches the license property, a wildcard (*) or a left wildcard (*.)",
                "The host does not match the license property");
    }
}
