/*
 * Unchecked base exception for the crypto layer, so methods can throw it and its subclasses
 * without declaring them.
 */
package de.norrivia.authenticator.crypto.exceptions;

/**
 * Basis aller Fehler der Krypto-Schicht (ungeprüft).
 */
public class CryptoException extends RuntimeException {

	private static final long serialVersionUID = 4627001253948017742L;

	public CryptoException() {
		super();
	}

	public CryptoException(String message) {
		super(message);
	}

	public CryptoException(Throwable cause) {
		super(cause);
	}

	public CryptoException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Lets subclasses switch off suppressed exceptions or a writable stack trace.
	 */
	protected CryptoException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}
}
