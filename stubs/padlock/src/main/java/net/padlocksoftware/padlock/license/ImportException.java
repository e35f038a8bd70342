/*
 * Stand-in for the licence library net.padlocksoftware.padlock (see License).
 */
package net.padlocksoftware.padlock.license;

/** A licence file that cannot be read. */
public class ImportException extends RuntimeException {

    public ImportException(String message, Throwable cause) {
        super(message, cause);
    }
}
