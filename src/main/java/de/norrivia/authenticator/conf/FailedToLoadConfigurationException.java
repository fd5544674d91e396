/*
 * Checked exception for configuration loading failures; its constructors pass message, cause and
 * the suppression and stack-trace flags straight to Exception, so callers must declare or catch
 * it.
 */
package de.norrivia.authenticator.conf;

public class FailedToLoadConfigurationException extends Exception {

	public FailedToLoadConfigurationException() {
		super();
	}

	public FailedToLoadConfigurationException(String message) {
		super(message);
	}

	public FailedToLoadConfigurationException(Throwable cause) {
		super(cause);
	}

	public FailedToLoadConfigurationException(String message, Throwable cause) {
		super(message, cause);
	}

	public FailedToLoadConfigurationException(String message, Throwable cause, boolean enableSuppression,
			boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}
}
