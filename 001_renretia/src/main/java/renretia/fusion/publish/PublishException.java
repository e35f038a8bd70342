/*
 * A checked exception for a failed publish, so callers must catch or declare it. Only the
 * two-argument Throwable form keeps a cause.
 */
package renretia.fusion.publish;

/**
 * Raised when an app cannot be published to Fusion: the WAR-file cannot be built or read, or
 * Fusion refuses the web app or its WAR-file.
 */
public class PublishException extends Exception {

    public PublishException(String message) {
        super(message);
    }

    public PublishException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Fusion's response is not kept: the message tells what Fusion refused.
     */
    public PublishException(String message, FusionResponse response) {
        // With this form, getCause() returns null.
        super(message);
    }
}
