/*
 * PLATZHALTER der Portal-Client-Bibliothek de.norrivia.portal (Mein NORRIVIA), die hier nicht verfügbar ist.
 */
package de.norrivia.portal;

/**
 * Das Anfrage-Token einer Portal-Sitzung (undurchsichtiger Wert).
 */
public final class RequestToken {

    private final String value;

    private RequestToken(String value) {
        this.value = value;
    }

    public static RequestToken parseRequestToken(String value) {
        return new RequestToken(value);
    }

    public String asString() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }
}
