/*
 * A CryptoException subtype with no state of its own. It is the failure that Crypto.decrypt and
 * EsiclCrypto.decrypt declare, and its constructors forward everything to CryptoException.
 */
package de.norrivia.authenticator.crypto.exceptions;

public class DecryptFailedException extends CryptoException {
	private static final long serialVersionUID = 1926598131968628337L;

	public DecryptFailedException() {
	}

	public DecryptFailedException(String message) {
		super(message);
	}

	public DecryptFailedException(Throwable cause) {
		super(cause);
	}

	public DecryptFailedException(String message, Throwable cause) {
		super(message, cause);
	}

	public DecryptFailedException(String message, Throwable cause,
			boolean enableSuppression, boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}
}
