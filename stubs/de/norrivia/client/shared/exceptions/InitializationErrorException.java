/*
 * ERSATZ der externen Bibliothek de.norrivia.client.shared (Sicherheitsgeräte), die hier nicht verfügbar ist.
 */
package de.norrivia.client.shared.exceptions;

/**
 * Das Gerät konnte nicht initialisiert werden (immer mit Ursache).
 */
public class InitializationErrorException extends SecurityDeviceException {

    private static final long serialVersionUID = 1L;

    public InitializationErrorException() {
        super();
    }

    public InitializationErrorException(String message) {
        super(message);
    }

    public InitializationErrorException(Throwable cause) {
        super(cause);
    }

    public InitializationErrorException(String message, Throwable cause) {
        super(message, cause);
    }
}
