/*
 * ERSATZ der externen Bibliothek de.norrivia.client.shared (Sicherheitsgeräte), die hier nicht verfügbar ist.
 */
package de.norrivia.client.shared.exceptions;

/**
 * Die PIN ist gesperrt.
 */
public class PinLockedException extends PinErrorException {

    private static final long serialVersionUID = 1L;

    public PinLockedException() {
        super("PIN gesperrt");
    }

    public PinLockedException(String message) {
        super(message);
    }

    public PinLockedException(Throwable cause) {
        super(cause);
    }

    public PinLockedException(String message, Throwable cause) {
        super(message, cause);
    }
}
