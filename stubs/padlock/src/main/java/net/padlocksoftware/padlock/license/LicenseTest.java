/*
 * Stand-in for the licence library net.padlocksoftware.padlock (see License).
 */
package net.padlocksoftware.padlock.license;

/** One named test a licence goes through, with the messages for passing and failing it. */
public class LicenseTest {

    private final String failedMessage;

    public LicenseTest(String id, String name, String passedMessage, String failedMessage) {
        this.failedMessage = failedMessage;
    }

    public String getFailedMessage() {
        return failedMessage;
    }
}
