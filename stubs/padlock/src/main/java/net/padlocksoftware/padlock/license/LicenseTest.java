/*
 * Stand-in for the licence library net.padlocksoftware.padlock (see License).
 */
package net.padlocksoftware.padlock.license;

/** One named test a licence goes through, with the messages for passing and failing it. */
public class LicenseTest {

    private final String id;
    private final String name;
    private final String passedMessage;
    private final String failedMessage;

    public LicenseTest(String id, String name, String passedMessage, String failedMessage) {
        this.id = id;
        this.name = name;
        this.passedMessage = passedMessage;
        this.failedMessage = failedMessage;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPassedMessage() {
        return passedMessage;
    }

    public String getFailedMessage() {
        return failedMessage;
    }
}
