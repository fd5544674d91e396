/*
 * ERSATZ der externen Bibliothek de.norrivia.client.shared (Sicherheitsgeräte), die hier nicht verfügbar ist.
 */
package de.norrivia.client.shared.exceptions;

/**
 * Zugriff auf das Token verweigert.
 */
public class TokenAccessException extends SecurityDeviceException {

    private static final long serialVersionUID = 1L;

    public TokenAccessException() {
        super();
    }

    public TokenAccessException(String message) {
        super(message);
    }

    public TokenAccessException(Throwable cause) {
        super(cause);
    }

    public TokenAccessException(String message, Throwable cause) {
        super(message, cause);
    }
}
