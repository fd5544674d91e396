/*
 * Unchecked exception whose only constructor takes its message from
 * Messages.get().enterNewPinConfirmation() each time one is created.
 */
package de.norrivia.authenticator.javafx.exceptions;

import de.codecentric.messages.Messages;

public class EmptyPinConfirmationException extends RuntimeException {

	private static final long serialVersionUID = -5861388077811809829L;

	public EmptyPinConfirmationException() {
		super(Messages.get().enterNewPinConfirmation());
	}

}
