/*
 * Carries nothing beyond what CryptoException holds. Each of its five constructors forwards to the
 * constructor with the same parameters.
 */
package de.norrivia.authenticator.crypto.exceptions;

public class FailedToSaveCertificatesException extends CryptoException {
	/**
	 * Keeping this value fixed lets instances written earlier still deserialize.
	 */
	private static final long serialVersionUID = 6578289471358764002L;

	public FailedToSaveCertificatesException() {
	}

	public FailedToSaveCertificatesException(String message) {
		super(message);
	}

	public FailedToSaveCertificatesException(Throwable cause) {
		super(cause);
	}

	public FailedToSaveCertificatesException(String message, Throwable cause) {
		super(message, cause);
	}

	public FailedToSaveCertificatesException(String message, Throwable cause,
			boolean enableSuppression, boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}
}
