/*
 * ERSATZ der externen Bibliothek de.norrivia.client.shared (Sicherheitsgeräte), die hier nicht verfügbar ist.
 */
package de.norrivia.client.shared.exceptions;

/**
 * Ungültiger Parameter einer Geräte-Operation.
 */
public class WrongParameterException extends SecurityDeviceException {

    private static final long serialVersionUID = 1L;

    public WrongParameterException() {
        super();
    }

    public WrongParameterException(String message) {
        super(message);
    }

    public WrongParameterException(Throwable cause) {
        super(cause);
    }

    public WrongParameterException(String message, Throwable cause) {
        super(message, cause);
    }
}
