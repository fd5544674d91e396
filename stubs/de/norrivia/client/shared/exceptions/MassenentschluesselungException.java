/*
 * ERSATZ der externen Bibliothek de.norrivia.client.shared (Sicherheitsgeräte), die hier nicht verfügbar ist.
 */
package de.norrivia.client.shared.exceptions;

/**
 * Fehler bei der Entschlüsselung mehrerer Nachrichten.
 */
public class MassenentschluesselungException extends SecurityDeviceException {

    private static final long serialVersionUID = 1L;

    public MassenentschluesselungException() {
        super();
    }

    public MassenentschluesselungException(String message) {
        super(message);
    }

    public MassenentschluesselungException(Throwable cause) {
        super(cause);
    }

    public MassenentschluesselungException(String message, Throwable cause) {
        super(message, cause);
    }
}
