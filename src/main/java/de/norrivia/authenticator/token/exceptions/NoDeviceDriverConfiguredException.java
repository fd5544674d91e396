/*
 * Unchecked exception carrying only an optional message and cause; each of its five constructors
 * hands its arguments to RuntimeException, and the fixed serialVersionUID keeps serialized
 * instances compatible.
 */
package de.norrivia.authenticator.token.exceptions;

public class NoDeviceDriverConfiguredException extends RuntimeException {
    private static final long serialVersionUID = -2272571997484160029L;

    public NoDeviceDriverConfiguredException() {
        super();
    }

    public NoDeviceDriverConfiguredException(String message) {
        super(message);
    }

    public NoDeviceDriverConfiguredException(Throwable ex) {
        super(ex);
    }

    public NoDeviceDriverConfiguredException(String message, Throwable ex) {
        super(message, ex);
    }

    /**
     * The flags control recording of suppressed exceptions and whether the stack trace is written
     * at all.
     */
    public NoDeviceDriverConfiguredException(String message, Throwable cause, boolean enableSuppression,
        boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
