/*
 * An unchecked exception with no state of its own: it extends RuntimeException, so methods can
 * throw it without declaring it, and each constructor forwards to the matching RuntimeException
 * constructor.
 */
package de.norrivia.authenticator.crypto;

public class KeystoreFileNotFoundException extends RuntimeException {
	public KeystoreFileNotFoundException() {
	}

	public KeystoreFileNotFoundException(String message) {
		super(message);
	}

	public KeystoreFileNotFoundException(Throwable cause) {
		super(cause);
	}

	public KeystoreFileNotFoundException(String message, Throwable cause) {
		super(message, cause);
	}

	public KeystoreFileNotFoundException(String message, Throwable cause,
			boolean enableSuppression, boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}
}
