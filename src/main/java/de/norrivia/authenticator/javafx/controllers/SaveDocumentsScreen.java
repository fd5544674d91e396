/*
 * Passive screen that only exposes its status label and disables the menu button when displayed.
 * It has no inputs, so the OK button, cancel button, box, PIN label and password field getters
 * return null, and clearing and cancelling do nothing.
 */
package de.norrivia.authenticator.javafx.controllers;

import de.norrivia.authenticator.javafx.ui.NorriviaPasswordField;
import de.norrivia.authenticator.javafx.ui.StatusLabel;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SaveDocumentsScreen extends
		AbstractScreen {

	
	private static final Logger log = LoggerFactory
			.getLogger(SaveDocumentsScreen.class);

	@FXML
	private StatusLabel statusLabel;

	@FXML
	private BorderPane saveDocsBorderPane;

	public SaveDocumentsScreen() {

	}

	public Button getOkButton() {
		return null;
	}

	public Button getCancelButton() {
		return null;
	}

	public VBox getVBox() {
		return null;
	}
	
    @Override
    public Label getPinLabel() {
        return null;
    }

	public StatusLabel getStatusLabel() {
		return statusLabel;
	}

	@Override
	public void clearInputsAndMessages() {
	}

	@Override
	public void onDisplay() {

		// The superclass display setup runs first, then the menu is disabled while this screen is
		// shown.
		super.onDisplay();

		disableMenuButton();
	}

	@Override
	public void cancel() {
	}

	public NorriviaPasswordField getNorriviaPasswortField() {
		return null;
	}
}
