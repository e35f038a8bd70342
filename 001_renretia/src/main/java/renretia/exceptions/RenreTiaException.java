/*
 * Checked, so callers of a method that throws it must catch or declare it; only the
 * message-and-cause constructor exists.
 */
package renretia.exceptions;

/**
 * A checked failure of one of the application's own services, e.g. a cache that could not be
 * read or written.
 */
public class RenreTiaException extends Exception {

    public RenreTiaException(String message, Throwable cause) {
        super(message, cause);
    }
}
