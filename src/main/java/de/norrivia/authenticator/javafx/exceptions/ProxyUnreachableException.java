/*
 * Unchecked exception with no behaviour of its own: its five constructors pass message, cause and
 * flags straight to RuntimeException.
 */
package de.norrivia.authenticator.javafx.exceptions;

public class ProxyUnreachableException extends RuntimeException {

	private static final long serialVersionUID = -7657027668701594349L;

	/**
	 * The empty body still calls super() implicitly, so message and cause stay null.
	 */
	public ProxyUnreachableException() {
	}

	public ProxyUnreachableException(String message) {
		super(message);
	}

	public ProxyUnreachableException(Throwable cause) {
		super(cause);
	}

	public ProxyUnreachableException(String message, Throwable cause) {
		super(message, cause);
	}

	public ProxyUnreachableException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}
}
