/*
 * ERSATZ der externen Bibliothek de.norrivia.client.shared (Sicherheitsgeräte), die hier nicht verfügbar ist.
 */
package de.norrivia.client.shared.exceptions;

/**
 * Fehler des Krypto-Providers des Geräts.
 */
public class CryptoProviderException extends SecurityDeviceException {

    private static final long serialVersionUID = 1L;

    public CryptoProviderException() {
        super("crypto provider error");
    }

    public CryptoProviderException(String message) {
        super(message);
    }

    public CryptoProviderException(Throwable cause) {
        super(cause);
    }

    public CryptoProviderException(String message, Throwable cause) {
        super(message, cause);
    }
}
