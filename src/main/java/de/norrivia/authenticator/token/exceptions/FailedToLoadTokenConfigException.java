/*
 * Unchecked exception with no state or behavior of its own; every constructor forwards straight to
 * the matching RuntimeException constructor, so message and cause behave exactly as there.
 */
package de.norrivia.authenticator.token.exceptions;

public class FailedToLoadTokenConfigException extends RuntimeException {
    private static final long serialVersionUID = 8115126393133951256L;

    public FailedToLoadTokenConfigException() {
        super();
    }

    public FailedToLoadTokenConfigException(String message) {
        super(message);
    }

    public FailedToLoadTokenConfigException(Throwable ex) {
        super(ex);
    }

    public FailedToLoadTokenConfigException(String message, Throwable ex) {
        super(message, ex);
    }

    /**
     * Full form that also decides whether suppressed exceptions are kept and whether a stack trace
     * is filled in.
     */
    public FailedToLoadTokenConfigException(String message, Throwable cause, boolean enableSuppression,
        boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
