/*
 * PLATZHALTER der Portal-Client-Bibliothek de.norrivia.portal (Mein NORRIVIA), die hier nicht verfügbar ist.
 */
package de.norrivia.portal.exceptions;

/**
 * Das Portal ist nicht erreichbar.
 */
public class PortalConnectionException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public PortalConnectionException() {
        super();
    }

    public PortalConnectionException(String message) {
        super(message);
    }

    public PortalConnectionException(String message, Throwable cause) {
        super(message, cause);
    }
}
