/*
 * ERSATZ der externen Bibliothek de.norrivia.client.shared (Sicherheitsgeräte), die hier nicht verfügbar ist.
 */
package de.norrivia.client.shared.exceptions;

/**
 * Die Länge der PIN liegt außerhalb des vom Gerät erlaubten Bereichs.
 */
public class PinLenRangeException extends PinErrorException {

    private static final long serialVersionUID = 1L;

    public PinLenRangeException() {
        super("PIN-Länge ungültig");
    }

    public PinLenRangeException(String message) {
        super(message);
    }

    public PinLenRangeException(Throwable cause) {
        super(cause);
    }

    public PinLenRangeException(String message, Throwable cause) {
        super(message, cause);
    }
}
