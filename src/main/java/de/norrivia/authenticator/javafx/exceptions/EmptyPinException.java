/*
 * Unchecked exception whose only constructor takes its message from Messages.get().enterNewPin()
 * each time one is created.
 */
package de.norrivia.authenticator.javafx.exceptions;

import de.codecentric.messages.Messages;

public class EmptyPinException extends RuntimeException {

	private static final long serialVersionUID = 6228276119274920399L;

	public EmptyPinException() {
		super(Messages.get().enterNewPin());
	}

}
