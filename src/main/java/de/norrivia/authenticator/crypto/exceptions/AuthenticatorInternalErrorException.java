/*
 * A CryptoException subtype with three constructors, taking a message, a cause, or both. Each is
 * passed to the matching CryptoException constructor, and there is no no-argument form.
 */
package de.norrivia.authenticator.crypto.exceptions;

public class AuthenticatorInternalErrorException extends CryptoException {
	private static final long serialVersionUID = 8793682762343957216L;

	public AuthenticatorInternalErrorException(String message) {
		super(message);
	}

	public AuthenticatorInternalErrorException(Throwable cause) {
		super(cause);
	}

	public AuthenticatorInternalErrorException(String message, Throwable cause){
		super(message, cause);
	}
}
