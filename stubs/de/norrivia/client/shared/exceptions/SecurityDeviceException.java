/*
 * ERSATZ der externen Bibliothek de.norrivia.client.shared (Sicherheitsgeräte), die hier nicht verfügbar ist.
 */
package de.norrivia.client.shared.exceptions;

/**
 * Basis aller Fehler eines Sicherheitsgeräts (geprüft).
 */
public class SecurityDeviceException extends Exception {

    private static final long serialVersionUID = 1L;

    public SecurityDeviceException() {
        super();
    }

    public SecurityDeviceException(String message) {
        super(message);
    }

    public SecurityDeviceException(Throwable cause) {
        super(cause);
    }

    public SecurityDeviceException(String message, Throwable cause) {
        super(message, cause);
    }
}
