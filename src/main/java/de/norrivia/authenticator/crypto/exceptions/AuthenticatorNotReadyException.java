/*
 * A CryptoException subtype that adds no fields or behaviour. Its constructors forward the
 * message, the cause and the stack-trace flags to the matching CryptoException constructor.
 */
package de.norrivia.authenticator.crypto.exceptions;

public class AuthenticatorNotReadyException extends CryptoException {
	/**
	 * The fixed serialVersionUID keeps serialized instances readable after the class is
	 * recompiled.
	 */
	private static final long serialVersionUID = -3724616703717016679L;

	public AuthenticatorNotReadyException() {
	}

	public AuthenticatorNotReadyException(String message) {
		super(message);
	}

	public AuthenticatorNotReadyException(Throwable cause) {
		super(cause);
	}

	public AuthenticatorNotReadyException(String message, Throwable cause) {
		super(message, cause);
	}

	public AuthenticatorNotReadyException(String message, Throwable cause,
			boolean enableSuppression, boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}
}
