/*
 * Runs a three-step check of the current token with the entered PIN on a background Service:
 * signiereChallenge, entschluesseleTestdaten and signiereDummyNorriviaXml, in that order. After
 * each step the matching checkbox is ticked on the UI thread and the progress moves through 0.1,
 * 0.3, 0.7 and 1.0. Success shows an information message, and any failure goes to the
 * unexpected-error handler. Pressing Enter in the PIN field starts the check. reEnable clears the
 * checkboxes and progress so the check can run again.
 */
package de.norrivia.authenticator.javafx.controllers;

import de.codecentric.messages.Messages;
import de.norrivia.authenticator.domain.usecases.elsterfit.NorriviaFitUseCase;
import de.norrivia.authenticator.domain.valueobjects.PinPolicy;
import de.norrivia.authenticator.javafx.MainApp;
import de.norrivia.authenticator.javafx.exceptions.EmptyPinException;
import de.norrivia.authenticator.javafx.exceptions.PinLengthException;
import de.norrivia.authenticator.javafx.ui.NorriviaPasswordField;
import de.norrivia.authenticator.javafx.ui.StatusLabel;
import de.norrivia.authenticator.token.SignaturkarteToken;

import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NorriviaFitScreen extends AbstractUseCaseScreen<NorriviaFitUseCase> {

    private static final Logger log = LoggerFactory.getLogger(NorriviaFitScreen.class);

    @FXML
    private BorderPane norriviaFitBorderPane;

    @FXML
    private StatusLabel statusLabel;

    @FXML
    private VBox vBox;

    @FXML
    private Label pinLabel;

    @FXML
    private NorriviaPasswordField norriviaPasswordField;

    @FXML
    private Button submitPinButton;

    @FXML
    private Button cancelButton;

    @FXML
    private CheckBox signCheckbox;

    @FXML
    private CheckBox encryptCheckbox;

    @FXML
    private CheckBox xmlSigCheckbox;

    @FXML
    private ProgressIndicator progressIndicator;

    public NorriviaFitScreen() {
        super(NorriviaFitUseCase.class);
    }

    @Override
    public Button getOkButton() {
        return submitPinButton;
    }

    @Override
    public Button getCancelButton() {
        return cancelButton;
    }

    @Override
    public VBox getVBox() {
        return vBox;
    }

    @Override
    public Label getPinLabel() {
        return pinLabel;
    }

    /**
     * Besides clearing the PIN and messages, re-applies the signature-card disabling. Its first
     * argument is true when the token needs no typed PIN for signing.
     */
    @Override
    public void clearInputsAndMessages() {
        norriviaPasswordField.getPinField().clear();
        unbindServiceProgress();
        clearMessage();

        disableUiElementsForSignaturkarten(!getParentController().getToken().requiresPinFieldForSignature(),
                pinLabel, vBox, norriviaPasswordField);
    }

    @Override
    public void reEnable() {
        unbindServiceProgress();
        showProgress(0d);
        // The password field stays disabled for tokens that take no typed PIN for signing.
        norriviaPasswordField.setDisable(!getParentController().getToken().requiresPinFieldForSignature());
        submitPinButton.setDisable(false);
        enableCancelButton();

        // Each box is forced out of the indeterminate state and unticked, so a new run starts from
        // three empty boxes.
        signCheckbox.setIndeterminate(false);
        signCheckbox.setSelected(false);
        encryptCheckbox.setIndeterminate(false);
        encryptCheckbox.setSelected(false);
        xmlSigCheckbox.setIndeterminate(false);
        xmlSigCheckbox.setSelected(false);
    }

    @Override
    public void disable() {
        norriviaPasswordField.setDisable(true);
        submitPinButton.setDisable(true);
        disableCancelButton();
    }

    @Override
    public StatusLabel getStatusLabel() {
        return statusLabel;
    }

    @SuppressWarnings({"WeakerAccess"})
    public Button getSubmitPinButton() {
        return submitPinButton;
    }

    /**
     * Progress starts at zero and the menu button is disabled; it is re-enabled only at the end of
     * a successful task.
     */
    @Override
    public void onDisplay() {
        super.onDisplay();
        showProgress(0d);
        disableMenuButton();
        norriviaPasswordField.setDisable(!getParentController().getToken().requiresPinFieldForSignature());
        installCapsLockEventHandler(norriviaFitBorderPane, norriviaPasswordField);
        capsLockState(norriviaPasswordField);
        setEnterBehavior(getNorriviaPasswortField(), this::fit);
        // When the token needs a PIN typed here, OK starts disabled. onPinKeyReleased re-enables
        // it only for a SignaturkarteToken whose PIN passes the length check.
        if (MainApp.getConfig().getCurrentToken().requiresPinField()) {
            log.debug("Passwort Eingabe über den NorriviaAuthenticator (Class 1)");
            getOkButton().setDisable(true);
        } else {
            getOkButton().setDisable(false);
        }
    }

    protected void setEnterBehavior(NorriviaPasswordField norriviaPasswordField, Runnable runnable) {
        norriviaPasswordField.getPinField().setOnAction(event -> runnable.run());
    }

    /**
     * Only logs Enter; starting the check with Enter is handled by the PIN field's action set in
     * onDisplay.
     */
    @SuppressWarnings({"UnusedParameters"})
    @FXML
    public void onKeyPressed(KeyEvent e) {
        if (e.getCode().equals(KeyCode.ENTER)) {
            log.debug("ENTER wird hier nicht unterstützt");
        }
    }

    @SuppressWarnings("unused")
    @FXML
    public void onPinKeyReleased() {
        // Checked on every key release, so OK follows the current PIN length. For other token
        // types OK is left as it is.
        if (getConfig().getCurrentToken() instanceof SignaturkarteToken) {
            if (!PinPolicy.checkPinLengthSignaturkarte(norriviaPasswordField.getPinField().getText())) {
                getOkButton().setDisable(true);
            } else {
                getOkButton().setDisable(false);
            }
        }
    }

    /**
     * If an EmptyPinException or PinLengthException escapes the setup steps, no check runs. A
     * warning is shown instead, and the submit button is released so the user can retry.
     */
    public void fit() {
        try {
            resetOnActionStart();
            final NorriviaFitUseCase useCase = getUseCase();
            Service<Void> service = createService(useCase);

            service.start();
            service.setOnSucceeded(event -> showMessage(new Message()
                    .withText(Messages.get().norriviaFitErfolgreich())
                    .withMessageType(MessageType.INFORMATION)));
            service.setOnFailed(UiErrorHandler.unexpectedErrorHandler(this, useCase));
        } catch (EmptyPinException | PinLengthException e) {
            log.error("Fehler bei der Passwort-Eingabe: " + e.getLocalizedMessage(), e);
            showWarning(e.getLocalizedMessage());
            submitPinButton.setDisable(false); // ...falls disabled, freigeben
        }
    }

    private Service<Void> createService(NorriviaFitUseCase useCase) {
        // Read once when the service is built, so all three steps use the same PIN even if the
        // field changes later.
        char[] pin = norriviaPasswordField.getPinField().getText().toCharArray();
        Service<Void> service = new Service<Void>() {
            protected Task<Void> createTask() {
                Task<Void> task = new Task<Void>() {
                    @Override
                    protected Void call() throws Exception {
                        updateMessage(Messages.get().norriviaFitSigniereChallengeStart());
                        updateProgress(0.1d, 1.0d);
                        useCase.signiereChallenge(pin);
                        // call() runs off the UI thread, so checkbox changes go through the
                        // UI-changing helper; a step that throws leaves later boxes unticked.
                        JfxServiceUtil.executeUiChangingAction(() -> {
                            signCheckbox.setIndeterminate(false);
                            signCheckbox.setSelected(true);
                            return null;
                        });
                        updateMessage(Messages.get().norriviaFitEntschluesseleTestdaten());
                        updateProgress(0.3d, 1.0d);
                        useCase.entschluesseleTestdaten(pin);
                        JfxServiceUtil.executeUiChangingAction(() -> {
                            encryptCheckbox.setIndeterminate(false);
                            encryptCheckbox.setSelected(true);
                            return null;
                        });
                        updateProgress(0.7d, 1.0d);
                        updateMessage(Messages.get().norriviaFitSigniereDummyNorriviaXml());
                        useCase.signiereDummyNorriviaXml(pin);
                        JfxServiceUtil.executeUiChangingAction(() -> {
                            xmlSigCheckbox.setIndeterminate(false);
                            xmlSigCheckbox.setSelected(true);
                            return null;
                        });
                        updateProgress(1.0d, 1.0d);
                        // Reached only if all three steps succeed, so the menu button stays
                        // disabled after a failure.
                        useCase.beendenNachTesterfolg();
                        enableMenuButton();
                        return null;
                    }
                };
                return task;

            }
        };

        // Bound before returning, so the message and progress updates from call() show in the UI
        // as soon as the caller starts the service.
        bindServiceMessagesAndProgress(service);
        return service;
    }

    @Override
    public NorriviaPasswordField getNorriviaPasswortField() {
        return norriviaPasswordField;
    }
}
