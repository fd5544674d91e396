/*
 * Carries no data beyond CryptoException's. Its five constructors hand the message, the cause and
 * the flags to the matching superclass constructor.
 */
package de.norrivia.authenticator.crypto.exceptions;

public class MissingRequiredMapDataException extends CryptoException {
	/**
	 * Changing this value makes instances serialized before the change fail to deserialize.
	 */
	private static final long serialVersionUID = -7404594782789559627L;

	public MissingRequiredMapDataException() {
	}

	public MissingRequiredMapDataException(String message) {
		super(message);
	}

	public MissingRequiredMapDataException(Throwable cause) {
		super(cause);
	}

	public MissingRequiredMapDataException(String message, Throwable cause) {
		super(message, cause);
	}

	public MissingRequiredMapDataException(String message, Throwable cause,
			boolean enableSuppression, boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}
}
