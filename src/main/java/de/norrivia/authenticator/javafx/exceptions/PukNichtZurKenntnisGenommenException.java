/*
 * Unchecked exception with no behaviour of its own: its five constructors pass message, cause and
 * flags straight to RuntimeException.
 */
package de.norrivia.authenticator.javafx.exceptions;

public class PukNichtZurKenntnisGenommenException extends RuntimeException {

	private static final long serialVersionUID = 5576372233681968440L;

	/**
	 * The empty body still calls super() implicitly, so message and cause stay null.
	 */
	public PukNichtZurKenntnisGenommenException() {
	}

	public PukNichtZurKenntnisGenommenException(String message) {
		super(message);
	}

	public PukNichtZurKenntnisGenommenException(Throwable cause) {
		super(cause);
	}

	public PukNichtZurKenntnisGenommenException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * The two flags control whether suppressed exceptions are recorded and whether a stack trace
	 * is filled in.
	 */
	public PukNichtZurKenntnisGenommenException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}

}
