/*
 * Unchecked exception with no behaviour of its own: its five constructors pass message, cause and
 * flags straight to RuntimeException.
 */
package de.norrivia.authenticator.javafx.exceptions;

public class InvalidProxyException extends RuntimeException {

	private static final long serialVersionUID = -4738784215252131506L;

	public InvalidProxyException() {
		super();
	}

	public InvalidProxyException(String message) {
		super(message);
	}

	/**
	 * With only a cause, the message becomes cause.toString(), or null when the cause is null.
	 */
	public InvalidProxyException(Throwable cause) {
		super(cause);
	}

	public InvalidProxyException(String message, Throwable cause) {
		super(message, cause);
	}

	public InvalidProxyException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}
}
