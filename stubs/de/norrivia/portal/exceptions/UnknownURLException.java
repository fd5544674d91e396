/*
 * PLATZHALTER der Portal-Client-Bibliothek de.norrivia.portal (Mein NORRIVIA), die hier nicht verfügbar ist.
 */
package de.norrivia.portal.exceptions;

/**
 * Die URL gehört zu keinem bekannten Portal.
 */
public class UnknownURLException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public UnknownURLException(String message) {
        super(message);
    }
}
