/*
 * Unchecked exception for configuration saving failures: it extends RuntimeException, so callers
 * need not declare it, and each constructor forwards its message, cause and flags unchanged to the
 * superclass.
 */
package de.norrivia.authenticator.conf;

public class FailedToSaveConfigurationException extends RuntimeException {

	public FailedToSaveConfigurationException() {
		super();
	}

	public FailedToSaveConfigurationException(String message) {
		super(message);
	}

	public FailedToSaveConfigurationException(Throwable cause) {
		super(cause);
	}

	public FailedToSaveConfigurationException(String message, Throwable cause) {
		super(message, cause);
	}

	public FailedToSaveConfigurationException(String message, Throwable cause, boolean enableSuppression,
			boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}
}
