/*
 * PLATZHALTER der Portal-Client-Bibliothek de.norrivia.portal (Mein NORRIVIA), die hier nicht verfügbar ist.
 */
package de.norrivia.portal;

/**
 * Verifier des Token-Bindings (Base64) aus dem Parameter tokenBindingVerifier.
 */
public final class TokenBindingVerifier {

    private final String value;

    private TokenBindingVerifier(String value) {
        this.value = value;
    }

    public static TokenBindingVerifier parse(String value) {
        return new TokenBindingVerifier(value);
    }

    public String asString() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }
}
