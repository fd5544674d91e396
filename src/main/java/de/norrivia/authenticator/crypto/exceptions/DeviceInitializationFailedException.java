/*
 * Adds no behaviour to CryptoException. Its five constructors pass the message, the cause and the
 * flags to the matching superclass constructor.
 */
package de.norrivia.authenticator.crypto.exceptions;

public class DeviceInitializationFailedException extends CryptoException {
	/**
	 * A fixed serialVersionUID keeps the serialized form stable when the class changes.
	 */
	private static final long serialVersionUID = -5475374392808577131L;

	public DeviceInitializationFailedException() {
	}

	public DeviceInitializationFailedException(String message) {
		super(message);
	}

	public DeviceInitializationFailedException(Throwable cause) {
		super(cause);
	}

	public DeviceInitializationFailedException(String message, Throwable cause) {
		super(message, cause);
	}

	public DeviceInitializationFailedException(String message, Throwable cause,
			boolean enableSuppression, boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}
}
