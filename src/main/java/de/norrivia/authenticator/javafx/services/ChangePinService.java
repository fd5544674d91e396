package de.norrivia.authenticator.javafx.services;

import de.norrivia.authenticator.token.AbstractToken;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChangePinService extends Service<Void> {

	private static final Logger log = LoggerFactory.getLogger(ChangePinService.class);
	private AbstractToken token;
	private String oldPin;

	private final String newPin;
	private final boolean bPinMitJavaApplet;

	/**
	 * Konstruktor:
	 * 
	 * @param token
	 *            Das zu ändernde Token
	 * @param oldPin
	 *            Die bisherige PIN
	 * @param newPin
	 *            Neue PIN
	 * @param bPinMitJavaAppletGesetzt
	 *            Ob die PIN mit dem JavaApplet gesetzt wurde
	 */
	public ChangePinService(AbstractToken token, String oldPin, String newPin, boolean bPinMitJavaAppletGesetzt) {
		super();
		this.token = token;
		this.oldPin = oldPin;
		this.newPin = newPin;
		bPinMitJavaApplet = bPinMitJavaAppletGesetzt;
	}

	@Override
	protected Task<Void> createTask() {
		return new Task<Void>() {
			@Override
			protected Void call() throws Exception {
				// Nicht per JavaApplet gesetzte PIN: jedes UTF8-Byte wird zu einem Zeichen
				if (!bPinMitJavaApplet) {
					log.debug("Konvertiere Passwort in UTF8");
					// "UTF8" is Java's alias for UTF-8. getBytes declares
					// UnsupportedEncodingException, which call() is allowed to throw.
					byte[] boldPin = oldPin.getBytes("UTF8");
					char[] coldPin = new char[boldPin.length];
					for (int i = 0; i < boldPin.length; i++) {
						// The 0xff mask maps negative bytes to 0..255. For example, 'ä' is the
						// bytes C3 A4, which become the two chars U+00C3 and U+00A4.
						coldPin[i] = (char) ((char) boldPin[i] & 0xff);
					}
					oldPin = new String(coldPin);
				} else log.debug("Konvertiere Passwort NICHT in UTF8");
				// Only the old PIN is converted; newPin is passed on unchanged.
				token.changePin(oldPin, newPin);
				return null;
			}
		};
	}
}
