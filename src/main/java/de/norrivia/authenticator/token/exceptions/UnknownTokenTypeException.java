/*
 * Unchecked exception whose five constructors pass message and cause straight to RuntimeException,
 * adding no state or behavior.
 */
package de.norrivia.authenticator.token.exceptions;

public class UnknownTokenTypeException extends RuntimeException {
    private static final long serialVersionUID = -6651543803171531186L;

    public UnknownTokenTypeException() {
        super();
    }

    public UnknownTokenTypeException(String message) {
        super(message);
    }

    public UnknownTokenTypeException(Throwable ex) {
        super(ex);
    }

    public UnknownTokenTypeException(String message, Throwable ex) {
        super(message, ex);
    }

    /**
     * The flags decide whether suppressed exceptions are recorded and whether a stack trace is
     * captured.
     */
    public UnknownTokenTypeException(String message, Throwable cause, boolean enableSuppression,
        boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
