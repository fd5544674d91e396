/*
 * ERSATZ der externen Bibliothek de.norrivia.client.shared (Sicherheitsgeräte), die hier nicht verfügbar ist.
 */
package de.norrivia.client.shared;

import iaik.asn1.structures.AlgorithmID;

/**
 * Konstanten der Geräte-Bibliothek.
 */
public final class Constants {

    /** Schlüsseltransport RSA PKCS#1 v1.5 für CMS-Verschlüsselung. */
    public static final AlgorithmID RSA_LEGACY_ENC_ALGORITHM = AlgorithmID.rsaEncryption;

    private Constants() {
    }

    /**
     * Status einer PIN oder PUK: 0 ungesperrt, 1 gesperrt, 2 letzte Eingabe falsch, 3 Sperrung bei nächster Fehleingabe.
     */
    public enum PinState {
        statusNone(0), statusLocked(1), statusPreviousPinError(2), statusLockedIfPinError(3);

        private final int value;

        PinState(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static PinState valueOf(int value) {
            for (PinState state : values()) {
                if (state.value == value) {
                    return state;
                }
            }
            throw new IllegalArgumentException("Invalid Pin-State: " + value);
        }
    }
}
