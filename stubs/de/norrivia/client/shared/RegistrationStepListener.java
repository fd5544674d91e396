/*
 * ERSATZ der externen Bibliothek de.norrivia.client.shared (Sicherheitsgeräte), die hier nicht verfügbar ist.
 */
package de.norrivia.client.shared;

/**
 * Meldet die Schritte einer Registrierung.
 */
@FunctionalInterface
public interface RegistrationStepListener {

    enum RegistrationStep {
        GENKEYPAIR_DIGITAL_SIGNATURE, GENKEYPAIR_KEY_ENCRYPTION, GENERATE_PKCS10_REQUESTS
    }

    void onStep(RegistrationStep step);
}
