/*
 * Unchecked exception with no behaviour of its own: its five constructors pass message, cause and
 * flags straight to RuntimeException.
 */
package de.norrivia.authenticator.javafx.exceptions;

public class PukScreenCancelledException extends RuntimeException {

	private static final long serialVersionUID = 7680985063904267311L;

	/**
	 * The empty body still calls super() implicitly, so message and cause stay null.
	 */
	public PukScreenCancelledException() {
	}

	public PukScreenCancelledException(String message) {
		super(message);
	}

	public PukScreenCancelledException(Throwable cause) {
		super(cause);
	}

	public PukScreenCancelledException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * The two flags control whether suppressed exceptions are recorded and whether a stack trace
	 * is filled in.
	 */
	public PukScreenCancelledException(String message, Throwable cause, boolean enableSuppression,
			boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}

}
