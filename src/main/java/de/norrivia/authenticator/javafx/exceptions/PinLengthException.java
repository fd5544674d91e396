/*
 * Unchecked exception whose message is the pinLength text, looked up in the current locale when
 * constructed.
 */
package de.norrivia.authenticator.javafx.exceptions;

import de.codecentric.messages.Messages;

public class PinLengthException extends RuntimeException {

	private static final long serialVersionUID = -1730236629141517238L;

	public PinLengthException() {
		super(Messages.get().pinLength());
	}

}
