/*
 * Unchecked exception with no added fields or logic; its five constructors hand message and cause
 * unchanged to RuntimeException.
 */
package de.norrivia.authenticator.token.exceptions;

public class UnsupportedTokenSubTypeException extends RuntimeException {
    private static final long serialVersionUID = -6979456536352024128L;

    public UnsupportedTokenSubTypeException() {
        super();
    }

    public UnsupportedTokenSubTypeException(String message) {
        super(message);
    }

    public UnsupportedTokenSubTypeException(Throwable ex) {
        super(ex);
    }

    public UnsupportedTokenSubTypeException(String message, Throwable ex) {
        super(message, ex);
    }

    /**
     * The boolean flags turn suppression recording and stack-trace capture on or off.
     */
    public UnsupportedTokenSubTypeException(String message, Throwable cause, boolean enableSuppression,
        boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
