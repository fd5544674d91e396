/*
 * A CryptoException subtype that carries no extra data. Its constructors hand the message, the
 * cause and the flags straight to CryptoException.
 */
package de.norrivia.authenticator.crypto.exceptions;

public class CertificateRetrievalFailedException extends CryptoException {
	/**
	 * Changing this value makes instances serialized under the old value fail to deserialize.
	 */
	private static final long serialVersionUID = -8148465604836650021L;

	public CertificateRetrievalFailedException() {
	}

	public CertificateRetrievalFailedException(String message) {
		super(message);
	}

	public CertificateRetrievalFailedException(Throwable cause) {
		super(cause);
	}

	public CertificateRetrievalFailedException(String message, Throwable cause) {
		super(message, cause);
	}

	public CertificateRetrievalFailedException(String message, Throwable cause,
			boolean enableSuppression, boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}
}
