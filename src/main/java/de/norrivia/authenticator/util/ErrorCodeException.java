package de.norrivia.authenticator.util;

import de.norrivia.authenticator.conf.NorriviaReturnCode;

/**
 * Diese Ausnahme unterstützt ein Fehlerobjekt der Norrivia-Exception-Klasse.
 * Diese enthält einen Fehler-Code, der direkt zurückgegeben und ausgelesen werden kann.
 */
public abstract class ErrorCodeException extends RuntimeException {

	private static final long serialVersionUID = 6648941456386254346L;

	/** Der enthaltene Fehlercode */
	private final NorriviaReturnCode errorCode;

	protected ErrorCodeException(final NorriviaReturnCode errorCode) {
		super();
		this.errorCode = errorCode;
	}

	protected ErrorCodeException(final String message, final NorriviaReturnCode errorCode) {
		super(message);
		this.errorCode = errorCode;
	}

	protected ErrorCodeException(final Throwable cause, final NorriviaReturnCode errorCode) {
		super(cause);
		this.errorCode = errorCode;
	}

	protected ErrorCodeException(final String message, final Throwable cause, final NorriviaReturnCode errorCode) {
		super(message, cause);
		this.errorCode = errorCode;
	}

	public NorriviaReturnCode getErrorCode() {
		return errorCode;
	}

}
