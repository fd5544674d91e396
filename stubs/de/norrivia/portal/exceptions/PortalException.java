/*
 * PLATZHALTER der Portal-Client-Bibliothek de.norrivia.portal (Mein NORRIVIA), die hier nicht verfügbar ist.
 */
package de.norrivia.portal.exceptions;

/**
 * Das Portal hat die Anfrage mit einem Fehler beantwortet.
 */
public class PortalException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final String errorCode;

    public PortalException(String errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
