package de.norrivia.authenticator.javafx.exceptions;

import de.norrivia.authenticator.conf.NorriviaReturnCode;
import de.norrivia.authenticator.util.ErrorCodeException;

/**
 * Wird geworfen, wenn das Token nicht vollständig konfiguriert ist
 */
public class TokenNotConfiguredException extends ErrorCodeException {

	private static final long serialVersionUID = 8177727574702040035L;

	public TokenNotConfiguredException() {
		// Always reports KONFIGURATION_UNVOLLSTAENDIG; no other code or text can be given.
		super(NorriviaReturnCode.KONFIGURATION_UNVOLLSTAENDIG);
	}

}
