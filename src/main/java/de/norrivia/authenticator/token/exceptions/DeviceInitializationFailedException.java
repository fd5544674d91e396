/*
 * Unchecked exception offering the five usual constructor forms, each passing its arguments
 * unchanged to RuntimeException, so callers need not declare it in a throws clause.
 */
package de.norrivia.authenticator.token.exceptions;

public class DeviceInitializationFailedException extends RuntimeException {
    private static final long serialVersionUID = -7987929683116199090L;

    public DeviceInitializationFailedException() {
        super();
    }

    public DeviceInitializationFailedException(String message) {
        super(message);
    }

    public DeviceInitializationFailedException(Throwable ex) {
        super(ex);
    }

    public DeviceInitializationFailedException(String message, Throwable ex) {
        super(message, ex);
    }

    /**
     * The two flags let the thrower turn off recording of suppressed exceptions and capture of the
     * stack trace.
     */
    public DeviceInitializationFailedException(String message, Throwable cause, boolean enableSuppression,
        boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
