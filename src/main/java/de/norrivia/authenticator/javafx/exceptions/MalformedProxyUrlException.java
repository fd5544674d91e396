/*
 * Unchecked exception with no behaviour of its own: its five constructors pass message, cause and
 * flags straight to RuntimeException.
 */
package de.norrivia.authenticator.javafx.exceptions;

public class MalformedProxyUrlException extends RuntimeException {

	private static final long serialVersionUID = 630084903908932839L;

	/**
	 * Leaves both message and cause null.
	 */
	public MalformedProxyUrlException() {
		super();
	}

	public MalformedProxyUrlException(String message) {
		super(message);
	}

	public MalformedProxyUrlException(Throwable cause) {
		super(cause);
	}

	public MalformedProxyUrlException(String message, Throwable cause) {
		super(message, cause);
	}

	public MalformedProxyUrlException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}
}
