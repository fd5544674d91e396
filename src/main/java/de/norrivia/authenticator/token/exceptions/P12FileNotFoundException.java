/*
 * Unchecked exception adding no fields or logic; each of its five constructors forwards its
 * message and cause unchanged to RuntimeException.
 */
package de.norrivia.authenticator.token.exceptions;

public class P12FileNotFoundException extends RuntimeException {
    private static final long serialVersionUID = -6130372042571220594L;

    public P12FileNotFoundException() {
        super();
    }

    public P12FileNotFoundException(String message) {
        super(message);
    }

    public P12FileNotFoundException(Throwable ex) {
        super(ex);
    }

    public P12FileNotFoundException(String message, Throwable ex) {
        super(message, ex);
    }

    /**
     * The boolean flags switch off suppressed-exception recording and stack-trace writing when
     * false.
     */
    public P12FileNotFoundException(String message, Throwable cause, boolean enableSuppression,
        boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
