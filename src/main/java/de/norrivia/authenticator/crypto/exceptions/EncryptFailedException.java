/*
 * A CryptoException subtype with no fields of its own. Its constructors forward the message, the
 * cause and the flags, and catching CryptoException also catches it.
 */
package de.norrivia.authenticator.crypto.exceptions;

public class EncryptFailedException extends CryptoException {
	private static final long serialVersionUID = 7949179360617758614L;

	public EncryptFailedException() {
	}

	public EncryptFailedException(String message) {
		super(message);
	}

	public EncryptFailedException(Throwable cause) {
		super(cause);
	}

	public EncryptFailedException(String message, Throwable cause) {
		super(message, cause);
	}

	public EncryptFailedException(String message, Throwable cause,
			boolean enableSuppression, boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}
}
