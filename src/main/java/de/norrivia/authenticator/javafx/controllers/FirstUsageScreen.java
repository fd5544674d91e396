/*
 * Screen with no PIN entry or buttons. It reports that no token initialisation is needed and
 * exposes only its status label. Its button, box, label and password getters return null, and
 * cancel and clearInputsAndMessages do nothing.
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

public class FirstUsageScreen extends AbstractScreen {

    private static final Logger log = LoggerFactory.getLogger(FirstUsageScreen.class);

    @FXML
    private StatusLabel statusLabel;

    @FXML
    private BorderPane firstUsageBorderPane;
    @Override
    public boolean requiresTokenInitialisation() {
        return false;
    }

    @Override
    public void cancel() {

    }

    /**
     * Callers must handle null from this and the following control getters, since the screen has
     * none of these controls.
     */
    @Override
    public Button getOkButton() {
        return null;
    }

    @Override
    public Button getCancelButton() {
        return null;
    }

    @Override
    public VBox getVBox() {
        return null;
    }

    @Override
    public Label getPinLabel() {
        return null;
    }

    @Override
    public NorriviaPasswordField getNorriviaPasswortField() {
        return null;
    }

    @Override
    public StatusLabel getStatusLabel() {
        return statusLabel;
    }

    @Override
    public void clearInputsAndMessages() {

    }
}
