/*
 * Stand-in for the licence library net.padlocksoftware.padlock (see License).
 */
package net.padlocksoftware.padlock.validator.plugins;

import java.util.Date;

import net.padlocksoftware.padlock.license.License;
import net.padlocksoftware.padlock.license.LicenseTest;
import net.padlocksoftware.padlock.license.TestResult;
import net.padlocksoftware.padlock.validator.ValidationParameters;
import net.padlocksoftware.padlock.validator.ValidatorPlugin;

/** Fails a licence whose expiry date has passed. */
public class ExpiredPlugin implements ValidatorPlugin {

    @Override
    public TestResult validate(License license, ValidationParameters validationParameters) {
        Date expiration = license.getExpirationDate();
        boolean passed = expiration == null || expiration.after(new Date());
        return new TestResult(new LicenseTest("padlock.expired", "Expiration test",
                "The licence has not expired", "The licence has expired"), passed);
    }

    @Override
    public String getName() {
        return "Expiration";
    }

    @Override
    public String getDescription() {
        return "Checks that the licence has not expired.";
    }
}
