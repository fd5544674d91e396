/*
 * Unchecked exception that wraps a cause and reports MessageType.NONE through SeverityProvider.
 */
package de.norrivia.authenticator.token.exceptions;

import de.norrivia.authenticator.javafx.controllers.MessageType;

public class PowerShellException extends RuntimeException implements SeverityProvider {
	private static final long serialVersionUID = -3215115627785013303L;

	public PowerShellException() {
        // Resolves to the Exception constructor with null, so message and cause both stay null.
        this(null);
    }
	
	public PowerShellException(Exception cause) {
		super(cause);
	}

	@Override
    public MessageType getSeverity() {
        return MessageType.NONE;
    }
}
