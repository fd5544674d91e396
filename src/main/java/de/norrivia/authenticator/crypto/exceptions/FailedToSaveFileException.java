/*
 * A CryptoException subtype that adds no state. Its constructors pass the message, the cause and
 * the flags straight up to CryptoException.
 */
package de.norrivia.authenticator.crypto.exceptions;

public class FailedToSaveFileException extends CryptoException {
	private static final long serialVersionUID = 8317150144596845682L;

	/**
	 * Uses CryptoException's no-argument constructor through the implicit super() call.
	 */
	public FailedToSaveFileException() {
	}

	public FailedToSaveFileException(String message) {
		super(message);
	}

	public FailedToSaveFileException(Throwable cause) {
		super(cause);
	}

	public FailedToSaveFileException(String message, Throwable cause) {
		super(message, cause);
	}

	public FailedToSaveFileException(String message, Throwable cause,
			boolean enableSuppression, boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}
}
