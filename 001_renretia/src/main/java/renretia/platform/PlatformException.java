/*
 * An unchecked exception tagged with a Type. Its message starts with the type, e.g.
 * "INVALID_QUERY: bad syntax", and is just the type name when no message is given.
 */
package renretia.platform;

/**
 * Thrown when a platform cannot do what was asked: it names the kind of failure.
 */
public class PlatformException extends RuntimeException {

    public enum Type {
        INTERNAL_ERROR, INVALID_CONFIGURATION, INVALID_QUERY, PLATFORM_NOT_RESPONDING, PLATFORM_OPERATION_NOT_SUPPORTED
    }

    private final Type type;

    public PlatformException(Type type, Platform platform, Throwable cause) {
        // Takes its message from the cause when there is one.
        this(type, platform, cause, cause != null ? cause.getMessage() : null);
    }

    public PlatformException(Type type, Platform platform, Throwable cause, String message) {
        super(message != null ? type + ": " + message : type.toString(), cause);
        this.type = type;
    }

    public Type getType() {
        return type;
    }
}
