/*
 * Adds no state or logic to CryptoException. Each constructor forwards its arguments, so only the
 * class itself sets it apart from its siblings.
 */
package de.norrivia.authenticator.crypto.exceptions;

public class ServerStartupFailedException extends CryptoException {
	private static final long serialVersionUID = -2766376454147800851L;

	public ServerStartupFailedException() {
	}

	public ServerStartupFailedException(String message) {
		super(message);
	}

	public ServerStartupFailedException(Throwable cause) {
		super(cause);
	}

	public ServerStartupFailedException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * The suppression and stack-trace flags are passed through unchanged.
	 */
	public ServerStartupFailedException(String message, Throwable cause,
			boolean enableSuppression, boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}
}
