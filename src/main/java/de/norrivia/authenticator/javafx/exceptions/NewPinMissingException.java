package de.norrivia.authenticator.javafx.exceptions;

import de.codecentric.messages.Messages;

/**
 * TODO: Sehr Aehnlich zu {@link EmptyPukException}, EmptyPinException,
 * EmptyPinConfirmationException. Evtl. zwei Klassen anlegen: EmptyPasswordException,
 * EmptyPasswordConfirmationException.
 */
public class NewPinMissingException extends RuntimeException {

	private static final long serialVersionUID = -6764619775476157939L;

	/**
	 * Same text as EmptyPinException, so the user sees identical wording for either.
	 */
	public NewPinMissingException() {
		super(Messages.get().enterNewPin());
	}
}
