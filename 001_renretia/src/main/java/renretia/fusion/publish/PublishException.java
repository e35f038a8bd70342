package renretia.fusion.publish;

/**
 * Raised when an app cannot be published to Fusion: the WAR-file cannot be built or read, or
 * Fusion refuses the web app or its WAR-file (then the response Fusion gave is kept).
 */
public class PublishException extends Exception {

    private final FusionResponse response;

    public PublishException(String message) {
        this(message, (FusionResponse) null);
    }

    public PublishException(String message, Throwable cause) {
        super(message, cause);
        this.response = null;
    }

    public PublishException(String message, FusionResponse response) {
        super(message);
        this.response = response;
    }

    /**
     * @return Fusion's response to the refused request, or null when Fusion was not the cause
     */
    public FusionResponse getResponse() {
        return response;
    }
}
