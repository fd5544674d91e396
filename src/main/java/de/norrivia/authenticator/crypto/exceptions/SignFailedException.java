/*
 * A CryptoException subtype that holds nothing of its own. Its constructors forward the message,
 * the cause and the flags to CryptoException.
 */
package de.norrivia.authenticator.crypto.exceptions;

public class SignFailedException extends CryptoException {
	/**
	 * A fixed value keeps earlier serialized instances readable.
	 */
	private static final long serialVersionUID = -8751612410619936006L;

	public SignFailedException() {
	}

	public SignFailedException(String message) {
		super(message);
	}

	public SignFailedException(Throwable cause) {
		super(cause);
	}

	public SignFailedException(String message, Throwable cause) {
		super(message, cause);
	}

	public SignFailedException(String message, Throwable cause,
			boolean enableSuppression, boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}
}
