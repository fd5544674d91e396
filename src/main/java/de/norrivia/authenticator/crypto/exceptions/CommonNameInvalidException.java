/*
 * Adds no fields or logic to CryptoException. Each constructor forwards its arguments, so handlers
 * see only the message and the cause they were given.
 */
package de.norrivia.authenticator.crypto.exceptions;

public class CommonNameInvalidException extends CryptoException {
	private static final long serialVersionUID = -8453813285938924641L;

	public CommonNameInvalidException() {
	}

	public CommonNameInvalidException(String message) {
		super(message);
	}

	public CommonNameInvalidException(Throwable cause) {
		super(cause);
	}

	public CommonNameInvalidException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * The suppression and stack-trace flags go to CryptoException unchanged.
	 */
	public CommonNameInvalidException(String message, Throwable cause,
			boolean enableSuppression, boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}
}
