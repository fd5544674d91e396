/*
 * Adds no fields or methods to CryptoException. Its constructors forward every argument, so this
 * type differs from its siblings only by class.
 */
package de.norrivia.authenticator.crypto.exceptions;

public class GetCommonNameFailedException extends CryptoException {
	private static final long serialVersionUID = -1767405808244777417L;

	public GetCommonNameFailedException() {
	}

	public GetCommonNameFailedException(String message) {
		super(message);
	}

	public GetCommonNameFailedException(Throwable cause) {
		super(cause);
	}

	public GetCommonNameFailedException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * The two boolean flags reach CryptoException unchanged.
	 */
	public GetCommonNameFailedException(String message, Throwable cause,
			boolean enableSuppression, boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}
}
