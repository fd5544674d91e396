/*
 * PLATZHALTER der Portal-Client-Bibliothek de.norrivia.portal (Mein NORRIVIA), die hier nicht verfügbar ist.
 */
package de.norrivia.portal.exceptions;

/**
 * Der Server hat unerwartet geantwortet.
 */
public class UnexpectedServerResponseException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public UnexpectedServerResponseException(String message, Throwable cause) {
        super(message, cause);
    }
}
