/*
 * Adds nothing to CryptoException. Each constructor forwards its arguments, and a catch of
 * CryptoException also catches this type.
 */
package de.norrivia.authenticator.crypto.exceptions;

public class CertificateExistsException extends CryptoException {
	private static final long serialVersionUID = -1808071780023168823L;

	/**
	 * Relies on CryptoException's no-argument constructor through the implicit super() call.
	 */
	public CertificateExistsException() {
	}

	public CertificateExistsException(String message) {
		super(message);
	}

	public CertificateExistsException(Throwable cause) {
		super(cause);
	}

	public CertificateExistsException(String message, Throwable cause) {
		super(message, cause);
	}

	public CertificateExistsException(String message, Throwable cause,
			boolean enableSuppression, boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}
}
