/*
 * ERSATZ der externen Bibliothek de.norrivia.client.shared (Sicherheitsgeräte), die hier nicht verfügbar ist.
 */
package de.norrivia.client.shared.exceptions;

/**
 * Keine Empfängerinformation passt zum Zertifikat des Geräts.
 */
public class RecipientNotFoundException extends SecurityDeviceException {

    private static final long serialVersionUID = 1L;

    public RecipientNotFoundException() {
        super();
    }

    public RecipientNotFoundException(String message) {
        super(message);
    }

    public RecipientNotFoundException(Throwable cause) {
        super(cause);
    }

    public RecipientNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }
}
