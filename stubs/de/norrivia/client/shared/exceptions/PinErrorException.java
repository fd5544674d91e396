/*
 * ERSATZ der externen Bibliothek de.norrivia.client.shared (Sicherheitsgeräte), die hier nicht verfügbar ist.
 */
package de.norrivia.client.shared.exceptions;

/**
 * Fehler bei der PIN-Prüfung.
 */
public class PinErrorException extends SecurityDeviceException {

    private static final long serialVersionUID = 1L;

    public PinErrorException() {
        super();
    }

    public PinErrorException(String message) {
        super(message);
    }

    public PinErrorException(Throwable cause) {
        super(cause);
    }

    public PinErrorException(String message, Throwable cause) {
        super(message, cause);
    }
}
