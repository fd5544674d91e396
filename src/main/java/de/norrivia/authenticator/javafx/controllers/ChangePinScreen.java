/*
 * Runs the PIN-change screen, where the user enters the current PIN and a new PIN twice. onDisplay
 * sets up the three password fields and makes the disabled state of the current-PIN field control
 * the other fields and their labels. changePin checks the inputs with the validation manager from
 * createValidationManager. If they are valid, it starts a ChangePinService in the background, and
 * on success it returns to the previous screen after a delay. goToForgotPinScreen opens the
 * forgot-PIN screen and, when that screen is disposed, revalidates the inputs and follows its
 * result.
 */
package de.norrivia.authenticator.javafx.controllers;

import de.codecentric.messages.Messages;
import de.norrivia.authenticator.conf.Constants;
import de.norrivia.authenticator.domain.usecases.ChangePinUseCase;
import de.norrivia.authenticator.domain.usecases.ForgotPinUseCase;
import de.norrivia.authenticator.domain.usecases.State;
import de.norrivia.authenticator.domain.valueobjects.validation.ValidationManager;
import de.norrivia.authenticator.domain.valueobjects.validation.elsterpasswordfield.PasswordEvaluationMessages;
import de.norrivia.authenticator.domain.valueobjects.validation.elsterpasswordfield.PasswordEvaluationMessagesPin;
import de.norrivia.authenticator.javafx.services.ChangePinService;
import de.norrivia.authenticator.javafx.ui.NorriviaPasswordField;
import de.norrivia.authenticator.javafx.ui.ScreenSpec;
import de.norrivia.authenticator.token.Token;
import de.norrivia.authenticator.util.ThreadHelper;

import java.time.Duration;
import java.util.function.Predicate;

import javafx.concurrent.WorkerStateEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Label;

public class ChangePinScreen extends AbstractPinUsageUseCaseScreen<ChangePinUseCase> {

    @FXML
    private Label newPinLabel;
    @FXML
    private Label pinConfirmLabel;

    @FXML
    private NorriviaPasswordField newNorriviaPasswordField;
    @FXML
    private NorriviaPasswordField newPINConfirmation;

    public ChangePinScreen() {
        super(ChangePinUseCase.class);
    }

    @Override
    public void cancel() {
        performMinimalDeactivationOfAllRegisteredNodes();
        LOGGER.info("Schliesse ChangePinScreen.");
        goToScreenBefore();
    }

    @Override
    public void clearInputsAndMessages() {
    }

    @Override
    public void reEnable() {

    }

    @Override
    public void onDisplay() {
        super.onDisplay();
        setPinMitUmlauten(false);
        setPasswordContextMenue(norriviaPasswordField);
        setPasswordContextMenue(newNorriviaPasswordField);
        setPasswordContextMenue(newPINConfirmation);

        setClearExceptionBehavior(norriviaPasswordField);
        setClearExceptionBehavior(newNorriviaPasswordField);
        setClearExceptionBehavior(newPINConfirmation);

        // Chained bindings: both new-PIN fields follow the current-PIN field, and each label
        // follows its field, so disabling norriviaPasswordField greys out all four controls.
        newNorriviaPasswordField.disableProperty().bind(norriviaPasswordField.disableProperty());
        newPINConfirmation.disableProperty().bind(norriviaPasswordField.disableProperty());
        newPinLabel.disableProperty().bind(newNorriviaPasswordField.disableProperty());
        pinConfirmLabel.disableProperty().bind(newPINConfirmation.disableProperty());
    }

    @Override
    protected ValidationManager createValidationManager() {
        return ValidationManager
                .createForChangePin(this, getParentController().getToken(), norriviaPasswordField, newNorriviaPasswordField,
                        newPINConfirmation, useCaseValidation, passwordEvaluationValidation);
    }

    @Override
    Predicate<Token> getPinUsage() {
        // Tokens whose requiresPinField returns true count as PIN usage for this screen.
        return Token::requiresPinField;
    }

    @Override
    protected boolean isUsePinCaching() {
        // PIN caching is always off here.
        return false;
    }

    public void changePin() {
        performMinimalDeactivationOfAllRegisteredNodes();
        // With invalid input nothing more happens; the nodes stay in the deactivated state set
        // just above.
        if (validationManager.isValid()) {
            getUseCase().setState(State.PROCESSING_PLEASE_WAIT);

            LOGGER.info("Passwort-Einstellungen werden uebernommen.");

            // Only the current PIN and the first new-PIN entry are passed to the service; the
            // confirmation field's text is not.
            ChangePinService changePinService =
                    new ChangePinService(getParentController().getToken(), norriviaPasswordField.getPinField().getText(),
                            newNorriviaPasswordField.getPinField().getText(), super.getPinMitUmlauten());
            // Both handlers are attached before start so that the service's completion events
            // reach them.
            changePinService.setOnSucceeded(changePinSuccessHandler());
            changePinService.setOnFailed(getDefaultOnFailed());
            changePinService.start();
        }
    }

    private EventHandler<WorkerStateEvent> changePinSuccessHandler() {
        return event -> {
            LOGGER.info(Messages.get().changePinSuccess());
            // Resets the status label colour to black before the success text is shown in it.
            statusLabel.setStyle("-fx-text-fill: black;");
            getUseCase().setState(State.SUCCESS(Messages.get().changePinSuccessWait()));
            transitionProperty.set(true);
            // Returns after Constants.userdelay milliseconds, so the success text stays visible
            // for that long.
            ThreadHelper.invokeLater(this::goToScreenBefore, Duration.ofMillis(Constants.userdelay));
        };
    }

    @Override
    public void goToForgotPinScreen() {
        // The link stays disabled while the forgot-PIN screen is open and is enabled again in the
        // dispose listener below.
        forgotPinLink.setDisable(true);
        LOGGER.info("Benutzer ruft Passwort-Vergessen auf.");
        ForgotPinScreen forgotPinScreen =
                getParentController().setScreen(ScreenSpec.FORGOT_PIN, new ForgotPinUseCase());
        forgotPinScreen.addDisposeListener(() -> {
            forgotPinLink.setDisable(false);
            // The use case exception is cleared and validation runs again, so field state and
            // messages are rebuilt after returning.
            getUseCase().clearException();
            validationManager.validate();
            // This screen is left as well only when the forgot-PIN flow reports SUCCESS; otherwise
            // the user stays here.
            if (forgotPinScreen.getResult() == ForgotPinScreen.Result.SUCCESS) {
                goToScreenBefore();
            }
        });
    }

    @Override
    protected PasswordEvaluationMessages getPasswordEvaluationMessages() {
        // A method reference to the current-PIN field is passed, so the field is looked up when
        // the messages are evaluated.
        return new PasswordEvaluationMessagesPin(this, this::getNorriviaPasswortField,
                Messages.get().enterCurrentPin());
    }
}
