/*
 * Unchecked exception whose only constructor takes its message from Messages.get().pukEmpty() when
 * created.
 */
package de.norrivia.authenticator.javafx.exceptions;

import de.codecentric.messages.Messages;

public class EmptyPukException extends RuntimeException {

	private static final long serialVersionUID = -913248294808822160L;

	public EmptyPukException() {
		super(Messages.get().pukEmpty());
	}
}
