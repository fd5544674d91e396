/*
 * ERSATZ der externen Bibliothek de.norrivia.client.shared (Sicherheitsgeräte), die hier nicht verfügbar ist.
 */
package de.norrivia.client.shared.exceptions;

/**
 * Die PIN (bzw. das Passwort der PKCS#12-Datei) ist falsch.
 */
public class PinIncorrectException extends PinErrorException {

    private static final long serialVersionUID = 1L;

    public PinIncorrectException() {
        super("PIN falsch");
    }

    public PinIncorrectException(String message) {
        super(message);
    }

    public PinIncorrectException(Throwable cause) {
        super(cause);
    }

    public PinIncorrectException(String message, Throwable cause) {
        super(message, cause);
    }
}
