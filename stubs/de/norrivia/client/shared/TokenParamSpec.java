/*
 * ERSATZ der externen Bibliothek de.norrivia.client.shared (Sicherheitsgeräte), die hier nicht verfügbar ist.
 */
package de.norrivia.client.shared;

/**
 * Parameter zum Binden eines Geräts: Pfad der PKCS#12-Datei, PC/SC-Leser oder PKCS#11-Bibliothek.
 */
public class TokenParamSpec {

    private final String data;

    public TokenParamSpec(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }

    @Override
    public String toString() {
        return data;
    }
}
