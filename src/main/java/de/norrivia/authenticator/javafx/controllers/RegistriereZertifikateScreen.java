/*
 * Registers certificates together with a first login, in one of two modes chosen by the use case's
 * parameter adapter. In token-binding mode only the PIN/password field is used, and the use case
 * gets a verifier and an algorithm id. Otherwise the user also types an activation id and code.
 * onDisplay hides the activation inputs in token-binding mode, ties their enabled state to the
 * password field and runs validation. The button handler validates, then runs the use case on a
 * background JavaFX Service that moves its state from processing to success.
 * createValidationManager builds the validator set for the same mode.
 */
package de.norrivia.authenticator.javafx.controllers;

import de.codecentric.messages.Messages;
import de.norrivia.authenticator.domain.configuration.AuthenticatorConfiguration;
import de.norrivia.authenticator.domain.usecases.State;
import de.norrivia.authenticator.domain.usecases.registrierung.RegistriereZertifikateUseCase;
import de.norrivia.authenticator.domain.valueobjects.validation.ValidationManager;
import de.norrivia.authenticator.token.Token;

import java.net.URL;
import java.util.ResourceBundle;
import java.util.function.Predicate;

import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RegistriereZertifikateScreen extends AbstractPinUsageUseCaseScreen<RegistriereZertifikateUseCase> {

    private static final Logger log = LoggerFactory.getLogger(RegistriereZertifikateScreen.class);

    @FXML
    BorderPane registriereZertifikateBorderPane;

    @FXML
    private Label activationCodeLabel;

    @FXML
    private Label activationIdLabel;

    @FXML
    private TextField activationCode;

    @FXML
    private TextField activationId;

    /**
     * Recomputed by each reEnable from the parent's current token. True means that token signs
     * without a PIN entry.
     */
    private boolean disablePinFieldForCurrentToken = true;


    public RegistriereZertifikateScreen() {
        super(RegistriereZertifikateUseCase.class);
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        super.initialize(location, resources);
        // Forces upper case as the user types, so "ab12" becomes "AB12". The nested change fired
        // by setText already sees upper-case text, so the second setText writes an equal value and
        // no further change event follows.
        activationCode.textProperty().addListener((observable, oldValue, newValue) -> activationCode.setText(newValue.toUpperCase()));
    }

    @Override
    public void clearInputsAndMessages() {
        // The activation fields are emptied here; the shared inputs and messages are cleared by
        // the superclass afterwards.
        activationId.clear();
        activationCode.clear();
        super.clearInputsAndMessages();
    }

    @Override
    public void reEnable() {
        // Progress bindings from a previous run are dropped before the PIN requirement is
        // re-evaluated for the token now selected.
        unbindServiceProgress();

        //evaluate if pin/password needs to be entered for this token
        disablePinFieldForCurrentToken = !getParentController().getToken().requiresPinFieldForSignature();
    }


    @FXML
    private void registriereZertifikate() {
        // The service is only built when the validation manager reports all inputs valid;
        // otherwise the method ends after the minimal deactivation.
        performMinimalDeactivationOfAllRegisteredNodes();
        if(validationManager.isValid()) {
            resetOnActionStart();
            // createService copies the field texts at this moment, on the FX thread, so later
            // edits do not affect the running registration.
            Service<Void> service = createService(RegistriereZertifikateScreen.this);
            bindServiceMessages(service);
            service.start();
            // Registering handlers right after start still works, because the service's completion
            // is delivered on the FX application thread, which is busy running this method.
            service.setOnSucceeded(event -> showFinishedIcon());
            service.setOnFailed(getDefaultOnFailed());
        }
    }

    @Override
    public Node getInitialFocusControl() {
        // In token-binding mode the activation fields are hidden, so focus starts in the password
        // field instead.
        if (isTokenBinding()) {
            return this.norriviaPasswordField;
        }
        return this.activationId;
    }

    private Service<Void> createService(final AbstractScreen screen) {
        // Controls are read here on the FX thread because the task below runs on a background
        // thread; the PIN is handed over as a char array.
        final char[] pin = this.norriviaPasswordField.getPinField().getText().toCharArray();
        final String aktivierungsId = this.activationId.getText();
        final String aktivierungsCode = this.activationCode.getText();

        Service<Void> service = new Service<Void>() {
            @Override
            protected Task<Void> createTask() {
                return new Task<Void>() {
                    @Override
                    protected Void call() throws Exception {
                        RegistriereZertifikateUseCase useCase = getUseCase();
                        useCase.setState(de.norrivia.authenticator.domain.usecases.State.PROCESSING(Messages.get().registriereZertifikateStart()));
                        // The mode is re-checked inside the task, so the branch follows the
                        // adapter's value when the task runs.
                        if (isTokenBinding()) {
                            useCase.registriereZertifikateUndErstmaligerLogin_tokenBinding(pin, useCase.getUseCaseParameterAdapter().getTokenBindingVerifier(), useCase.getUseCaseParameterAdapter().getAlgorithmId());
                        } else {
                            useCase.registriereZertifikateUndErstmaligerLogin(pin, aktivierungsId, aktivierungsCode);
                        }
                        // Reached only if the registration call returns normally. An exception
                        // leaves call, fails the service and triggers the default failure handler.
                        useCase.setState(de.norrivia.authenticator.domain.usecases.State.SUCCESS(Messages.get().registriereZertifikateEnde()));
                        return null;
                    }
                };
            }
        };
        bindServiceMessagesAndProgress(service);
        return service;
    }

    @Override
    public void onDisplay() {
        super.onDisplay();

        if (isTokenBinding()) {
            // Each hidden control is also made unmanaged, so it takes no space in the layout.
            activationIdLabel.setVisible(false);
            activationIdLabel.setManaged(false);
            activationId.setVisible(false);
            activationId.setManaged(false);

            activationCodeLabel.setVisible(false);
            activationCodeLabel.setManaged(false);
            activationCode.setVisible(false);
            activationCode.setManaged(false);

        }
        // Disabling chains outward: when the password field is disabled, both activation fields
        // follow, and each label follows its field.
        activationId.disableProperty().bind(getNorriviaPasswortField().disableProperty());
        activationCode.disableProperty().bind(getNorriviaPasswortField().disableProperty());
        activationIdLabel.disableProperty().bind(activationId.disabledProperty());
        activationCodeLabel.disableProperty().bind(activationCode.disabledProperty());

        setClearExceptionBehavior(getNorriviaPasswortField());
        // With the PUK flag set, the OK button stays disabled while the menu remains usable.
        if (super.geheZumPUKScreen) {
            disableOkButton();
            enableMenuButton();
        }

        // A deprecated token gets an informational overlay and a canceled-by-error use-case state;
        // validation below still runs.
        if (AuthenticatorConfiguration.getOldConfig().getCurrentToken().isDeprecated()) {
            String url = getConfig().getZertifikatUnterstuetzungUrl();
            log.info(Messages.get().registriereZertifikateNurNochUnterstuetzt(url));
            showMessageInOverlay(new Message().withText(Messages.get().registriereZertifikateNurNochUnterstuetzt(url)).withMessageType(MessageType.INFORMATION), false, false);
            getUseCase().setState(State.CANCELED_BY_ERROR(Messages.get().registriereZertifikateNurNochUnterstuetzt(url)));
            log.info(Messages.get().registriereZertifikateCancelt());
        }
        // Developer mode pre-fills sample inputs. The activation values are used only outside
        // token binding, and the PIN only when the token needs a PIN field.
        if (getConfig().isDeveloperMode()) {
            if (!isTokenBinding()) {
                this.activationId.setText("01234567890123456");
                this.activationCode.setText("AAAA-BBBB-CCCC");
            }
            if (getConfig().getCurrentToken().requiresPinField()) {
                this.getNorriviaPasswortField().getPinField().setText("123456");
            }
        }
        // Validation runs last, so it sees any pre-filled or hidden fields.
        validationManager.validate();
    }

    private boolean isTokenBinding() {
        // Read from the use case on every call rather than cached, so all checks follow the
        // adapter's current value.
        return getUseCase().getUseCaseParameterAdapter().isTokenBinding();
    }

    @Override
    protected ValidationManager createValidationManager() {
        // The token-binding validator set has no activation id or code fields, matching the
        // controls hidden in onDisplay.
        if (isTokenBinding()) {
            return ValidationManager.createForRegisterCertificate_tokenBinding(this, this.getNorriviaPasswortField(), getPinUsage(), this.useCaseValidation, this.passwordStatusValidation, this.passwordEvaluationValidation);
        }
        return ValidationManager.createForRegisterCertificate(this, this.activationId, this.activationCode, this.getNorriviaPasswortField(), getPinUsage(),this.useCaseValidation, this.passwordStatusValidation, this.passwordEvaluationValidation);
    }

    @Override
    Predicate<Token> getPinUsage() {
        // PIN entry is tied to whether the token needs a PIN for signatures.
        return Token::requiresPinFieldForSignature;
    }
}
