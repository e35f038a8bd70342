/*
 * Stand-in for the licence library net.padlocksoftware.padlock (see License).
 */
package net.padlocksoftware.padlock.license;

/** The outcome of one licence test. */
public class TestResult {

    private final LicenseTest test;
    private final boolean passed;

    public TestResult(LicenseTest test, boolean passed) {
        this.test = test;
        this.passed = passed;
    }

    public LicenseTest getTest() {
        return test;
    }

    public boolean passed() {
        return passed;
    }
}
