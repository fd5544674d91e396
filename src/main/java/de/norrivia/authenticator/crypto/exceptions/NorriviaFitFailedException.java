/*
 * A CryptoException subtype without fields of its own. Its constructors forward the message, the
 * cause and the flags, and it can be caught as CryptoException.
 */
package de.norrivia.authenticator.crypto.exceptions;

public class NorriviaFitFailedException extends CryptoException {
	private static final long serialVersionUID = 3104781873690207112L;

	/**
	 * Relies on CryptoException's no-argument constructor through the implicit super() call.
	 */
	public NorriviaFitFailedException() {
	}

	public NorriviaFitFailedException(String message) {
		super(message);
	}

	public NorriviaFitFailedException(Throwable cause) {
		super(cause);
	}

	public NorriviaFitFailedException(String message, Throwable cause) {
		super(message, cause);
	}

	public NorriviaFitFailedException(String message, Throwable cause,
			boolean enableSuppression, boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}
}
