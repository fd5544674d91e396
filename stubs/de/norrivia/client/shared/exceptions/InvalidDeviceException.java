/*
 * ERSATZ der externen Bibliothek de.norrivia.client.shared (Sicherheitsgeräte), die hier nicht verfügbar ist.
 */
package de.norrivia.client.shared.exceptions;

/**
 * Das Gerät passt nicht zur Operation ("find certificate failed": Schlüssel oder Zertifikat fehlt).
 */
public class InvalidDeviceException extends SecurityDeviceException {

    private static final long serialVersionUID = 1L;

    public InvalidDeviceException() {
        super();
    }

    public InvalidDeviceException(String message) {
        super(message);
    }

    public InvalidDeviceException(Throwable cause) {
        super(cause);
    }

    public InvalidDeviceException(String message, Throwable cause) {
        super(message, cause);
    }
}
