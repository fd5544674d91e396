/*
 * Lets the user set a new PIN on the token from the inherited password field plus a new PIN and
 * its confirmation, checked with the PUK variants of password evaluation and status messages.
 * onDisplay prepares the two extra fields, ties their disabled state to the inherited field and
 * runs a first validation. changePin starts a ChangePinPukService only when the validation manager
 * reports valid input. Its success handler records the outcome in result and returns to the
 * previous screen after a delay, while failures go to the default handler.
 */
package de.norrivia.authenticator.javafx.controllers;

import de.codecentric.messages.Messages;
import de.norrivia.authenticator.conf.Constants;
import de.norrivia.authenticator.domain.usecases.ForgotPinUseCase;
import de.norrivia.authenticator.domain.usecases.State;
import de.norrivia.authenticator.domain.valueobjects.validation.ValidationManager;
import de.norrivia.authenticator.domain.valueobjects.validation.elsterpasswordfield.PasswordEvaluationValidation;
import de.norrivia.authenticator.domain.valueobjects.validation.technically.PasswordStatusMessages;
import de.norrivia.authenticator.domain.valueobjects.validation.technically.PasswordStatusMessagesPuk;
import de.norrivia.authenticator.javafx.services.ChangePinPukService;
import de.norrivia.authenticator.javafx.ui.NorriviaPasswordField;
import de.norrivia.authenticator.token.Token;
import de.norrivia.authenticator.util.ThreadHelper;

import java.time.Duration;
import java.util.function.Predicate;

import javafx.concurrent.WorkerStateEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

public class ForgotPinScreen extends AbstractPinUsageUseCaseScreen<ForgotPinUseCase> {

    @FXML
    private NorriviaPasswordField pinNorriviaPasswordField;
    @FXML
    private NorriviaPasswordField newPINConfirmation;
    @FXML
    private Label newPinLabel;
    @FXML
    private Label pinConfirmLabel;

    /**
     * Starts as UNKNOWN; within this class only the success handler changes it, to SUCCESS, and
     * getResult hands it to callers.
     */
    private Result result = Result.UNKNOWN;

    public ForgotPinScreen() {
        super(ForgotPinUseCase.class);
    }

    @Override
    public void cancel() {
        // Nodes are deactivated before navigating back so no further input reaches the screen
        // while it closes.
        performMinimalDeactivationOfAllRegisteredNodes();

        LOGGER.info("Schliesse ForgotPinScreen.");
        goToScreenBefore();
    }

    @Override
    public void clearInputsAndMessages() {
        // NOOP
    }

    @Override
    public void onDisplay() {
        super.onDisplay();

        setPinMitUmlauten(false);

        // Only the two extra fields get the password context menu here; all three fields get the
        // clear behaviour below.
        setPasswordContextMenue(pinNorriviaPasswordField);
        setPasswordContextMenue(newPINConfirmation);

        setClearExceptionBehavior(norriviaPasswordField);
        setClearExceptionBehavior(pinNorriviaPasswordField);
        setClearExceptionBehavior(newPINConfirmation);

        // The two new-PIN fields follow the inherited field's disabled state and each label
        // follows its field, so disabling norriviaPasswordField greys out all four controls;
        // calling bind again on a later display replaces the earlier binding.
        pinNorriviaPasswordField.disableProperty().bind(norriviaPasswordField.disableProperty());
        newPINConfirmation.disableProperty().bind(norriviaPasswordField.disableProperty());
        newPinLabel.disableProperty().bind(pinNorriviaPasswordField.disableProperty());
        pinConfirmLabel.disableProperty().bind(newPINConfirmation.disableProperty());

        // Validating once on display sets the initial state for the empty fields instead of
        // waiting for the first keystroke.
        validationManager.validate();
    }

    @Override
    protected ValidationManager createValidationManager() {
        // The token and all three fields go to the validation manager, so the confirmation is
        // checked there and is not passed to the service.
        return ValidationManager.createForForgotPin(this, getParentController().getToken(),
                getNorriviaPasswortField(),
                pinNorriviaPasswordField, newPINConfirmation, useCaseValidation, passwordEvaluationValidation);
    }

    @Override
    Predicate<Token> getPinUsage() {
        // The screen applies only to tokens whose requiresPinField returns true.
        return Token::requiresPinField;
    }

    @Override
    protected PasswordEvaluationValidation createPasswordEvaluationValidation() {
        return PasswordEvaluationValidation.createForPuk(this, this::getNorriviaPasswortField);
    }

    public void changePin() {

        // All nodes are disabled first; the invalid branch undoes this with reEnable, otherwise
        // the form would stay locked.
        performMinimalDeactivationOfAllRegisteredNodes();

        if (validationManager.isValid()) {
            getUseCase().setState(State.PROCESSING_PLEASE_WAIT);

            LOGGER.info("Passwort-Einstellungen werden übernommen.");
            // The service gets the token, the text of the inherited field and the text of the new
            // PIN field, in that order.
            ChangePinPukService changePinPukService = new ChangePinPukService(getParentController().getToken(),
                    norriviaPasswordField.getPinField().getText(), pinNorriviaPasswordField.getPinField().getText());
            // Handlers are set before start; JavaFX calls them on the application thread, so the
            // success handler may change labels directly.
            changePinPukService.setOnSucceeded(changePinSuccessHandler());
            changePinPukService.setOnFailed(getDefaultOnFailed());
            changePinPukService.start();
        } else {
            reEnable();
        }
    }

    public Result getResult() {
        return result;
    }

    /**
     * Wird aufgerufen, wenn das PIN ändern erfolgreich war. Danach wird verzögert zum vorherigen Screen
     * zurückgekehrt.
     */
    private EventHandler<WorkerStateEvent> changePinSuccessHandler() {
        return event -> {
            LOGGER.info(Messages.get().changePinSuccess());
            statusLabel.setStyle("-fx-text-fill: black;");
            getUseCase().setState(State.SUCCESS(Messages.get().changePinSuccessWait()));
            result = Result.SUCCESS;
            transitionProperty.set(true);
            // The delay of Constants.userdelay milliseconds leaves the success message visible
            // before goToScreenBeforeAndReEnable runs.
            ThreadHelper.invokeLater(this::goToScreenBeforeAndReEnable, Duration.ofMillis(Constants.userdelay));
        };
    }

    @Override
    public VBox getForgotPinLinkVBox() {
        return null;
    }

    @Override
    protected PasswordStatusMessages getPasswordStatusMessages() {
        return new PasswordStatusMessagesPuk();
    }

    public enum Result {
        UNKNOWN,
        CANCEL,
        ERROR,
        SUCCESS;
    }
}
