/*
 * ERSATZ der externen Bibliothek de.norrivia.client.shared (Sicherheitsgeräte), die hier nicht verfügbar ist.
 */
package de.norrivia.client.shared.exceptions;

/**
 * Kein Gerät (Slot) gefunden.
 */
public class NoSlotException extends SecurityDeviceException {

    private static final long serialVersionUID = 1L;

    public NoSlotException() {
        super();
    }

    public NoSlotException(String message) {
        super(message);
    }

    public NoSlotException(Throwable cause) {
        super(cause);
    }

    public NoSlotException(String message, Throwable cause) {
        super(message, cause);
    }
}
