/*
 * ERSATZ der externen Bibliothek de.norrivia.client.shared (Sicherheitsgeräte), die hier nicht verfügbar ist.
 */
package de.norrivia.client.shared.cardlayer;

/**
 * Fehler beim Zugriff auf eine Chipkarte bzw. einen Leser.
 */
public class CardException extends Exception {

    private static final long serialVersionUID = 1L;

    public CardException(String message, Throwable cause) {
        super(message, cause);
    }
}
