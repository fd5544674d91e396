/*
 * A CryptoException subtype with no state of its own. Each constructor passes its arguments to the
 * matching CryptoException constructor.
 */
package de.norrivia.authenticator.crypto.exceptions;

public class InvalidRedirectUrl extends CryptoException {
	/**
	 * A fixed value keeps the serialized form compatible.
	 */
	private static final long serialVersionUID = -1354121035389902867L;

	public InvalidRedirectUrl() {
	}

	public InvalidRedirectUrl(String message) {
		super(message);
	}

	public InvalidRedirectUrl(Throwable cause) {
		super(cause);
	}

	public InvalidRedirectUrl(String message, Throwable cause) {
		super(message, cause);
	}

	public InvalidRedirectUrl(String message, Throwable cause,
			boolean enableSuppression, boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}
}
