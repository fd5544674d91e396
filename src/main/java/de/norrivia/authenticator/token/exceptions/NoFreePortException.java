/*
 * Unchecked exception with five constructors that pass message, cause or both directly to
 * RuntimeException and add nothing else.
 */
package de.norrivia.authenticator.token.exceptions;

public class NoFreePortException extends RuntimeException {
    private static final long serialVersionUID = -7987929683116433490L;

    public NoFreePortException() {
        super();
    }

    public NoFreePortException(String message) {
        super(message);
    }

    public NoFreePortException(Throwable ex) {
        super(ex);
    }

    public NoFreePortException(String message, Throwable ex) {
        super(message, ex);
    }

    /**
     * Lets the thrower skip suppression bookkeeping and stack-trace capture.
     */
    public NoFreePortException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
