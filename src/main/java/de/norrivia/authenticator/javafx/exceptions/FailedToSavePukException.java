/*
 * Unchecked exception with no behaviour of its own: its five constructors pass message, cause and
 * flags straight to RuntimeException.
 */
package de.norrivia.authenticator.javafx.exceptions;

public class FailedToSavePukException extends RuntimeException {

	private static final long serialVersionUID = 6028465916061393436L;

	public FailedToSavePukException() {
		super();
	}

	public FailedToSavePukException(String message) {
		super(message);
	}

	public FailedToSavePukException(Throwable cause) {
		super(cause);
	}

	public FailedToSavePukException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * With enableSuppression false, addSuppressed is ignored; with writableStackTrace false, no
	 * stack trace is filled in.
	 */
	public FailedToSavePukException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}
}
