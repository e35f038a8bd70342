/*
 * Stand-in for the licence library net.padlocksoftware.padlock (see License).
 */
package net.padlocksoftware.padlock.validator;

import net.padlocksoftware.padlock.license.LicenseState;

/** Thrown when a licence fails validation; the state tells which tests failed. */
public class ValidatorException extends Exception {

    private final LicenseState licenseState;

    public ValidatorException(String message, LicenseState licenseState) {
        super(message);
        this.licenseState = licenseState;
    }

    public LicenseState getLicenseState() {
        return licenseState;
    }
}
