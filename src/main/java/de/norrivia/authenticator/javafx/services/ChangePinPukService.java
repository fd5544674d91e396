/*
 * Runs token.changePinWithPuk on a background thread through the JavaFX Service and Task
 * mechanism. The token, PUK and new PIN are fixed at construction. Every start or restart calls
 * createTask, which builds a fresh Task reusing those three values. The outcome is reported
 * through the Service's state and exception properties.
 */
package de.norrivia.authenticator.javafx.services;

import de.norrivia.authenticator.token.AbstractToken;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *Service zum Entsperren des Tokens mit dem Puk und einem neuen Pin.
 */

public class ChangePinPukService extends Service<Void> {

	private static final Logger log = LoggerFactory.getLogger(ChangePinPukService.class);
	private AbstractToken token;
	private String puk;

	private final String newPin;

	public ChangePinPukService(AbstractToken token, String puk, String newPin) {
		super();
		this.token = token;
		this.puk = puk;
		this.newPin = newPin;
	}

	@Override
	protected Task<Void> createTask() {
		return new Task<Void>() {
			@Override
			protected Void call() throws Exception {
				// If the token throws here, call ends with that exception and the service goes to
				// the FAILED state.
				token.changePinWithPuk(puk, newPin);
				return null;
			}
		};
	}
}
