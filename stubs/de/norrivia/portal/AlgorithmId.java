/*
 * PLATZHALTER der Portal-Client-Bibliothek de.norrivia.portal (Mein NORRIVIA), die hier nicht verfügbar ist.
 */
package de.norrivia.portal;

/**
 * OID des Hash-Algorithmus aus dem Parameter tokenBindingChallengeDigestAlgorithm.
 */
public final class AlgorithmId {

    private final String value;

    private AlgorithmId(String value) {
        this.value = value;
    }

    public static AlgorithmId parse(String value) {
        return new AlgorithmId(value);
    }

    public String asString() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }
}
