/*
 * An unchecked exception raised when a licence check fails, tagged INVALID or BAD_FILE; without an
 * explicit message it reads "The license is not valid (TYPE)".
 */
package renretia.license;

/**
 * Thrown when the licence does not allow what was asked.
 */
public class LicenseException extends RuntimeException {

    public enum Type {
        INVALID, BAD_FILE
    }

    public LicenseException(Type type) {
        this(type, null);
    }

    public LicenseException(Type type, Throwable cause) {
        this(type, cause, "The license is not valid (" + type + ")");
    }

    public LicenseException(Type type, Throwable cause, String message) {
        super(message, cause);
    }
}
