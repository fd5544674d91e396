/*
 * Login screen controller. It validates the PIN input and, when the checkbox is shown, saves the
 * PIN caching choice to the configuration. It then runs the login use case in a background
 * Service. The task executes the use case with the PIN and this screen's field and buttons, passes
 * the PIN to the crypto configuration and sets a success state. onDisplay ties the caching
 * checkbox's disabled state to the password field and shows the checkbox only when the current
 * token needs a PIN for signing and caching is enabled.
 */
package de.norrivia.authenticator.javafx.controllers;

import de.codecentric.messages.Messages;
import de.norrivia.authenticator.domain.configuration.AuthenticatorConfiguration;
import de.norrivia.authenticator.domain.usecases.State;
import de.norrivia.authenticator.domain.usecases.authentisieren.LoginUseCase;
import de.norrivia.authenticator.javafx.controllers.configtabs.PinCachingController;
import de.norrivia.authenticator.token.Token;

import java.util.function.Predicate;

import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;

/**
 * Screen fuer den <strong>Login.</strong>
 * Bietet das PIN-Feld und optional die Auswahl des PIN-Cachings.
 */
public class LoginScreen extends AbstractPinUsageUseCaseScreen<LoginUseCase> {

    /**
     * This instance saves the caching choice and clears the cache. The checkbox handler, by
     * contrast, stores the status through a separately created controller.
     */
    PinCachingController pinCachingController = new PinCachingController();
    @FXML
    private CheckBox pinCachingCheckbox;


    /**
     * Login uses the token's signature requirement to decide whether a PIN field is needed.
     */
    @Override
    Predicate<Token> getPinUsage() {
        return Token::requiresPinFieldForSignature;
    }


    public void onActionPinCaching() {
        new PinCachingController().setPINChachingStatus(pinCachingCheckbox.isSelected());
        // The field is emptied, the cache cleared, input re-enabled and OK disabled only when
        // caching is switched off while the disabled field still holds text.
        if (!pinCachingCheckbox.isSelected() && !norriviaPasswordField.getPinField().getText().isEmpty() && norriviaPasswordField.isDisabled()) {
            norriviaPasswordField.getPinField().setText("");
            pinCachingController.clearPinCache();
            norriviaPasswordField.setDisable(false);
            getOkButton().setDisable(true);
        }
    }

    public LoginScreen() {
        super(LoginUseCase.class);
    }

    /**
     * Login Button gedrückt
     */
    @FXML
    public void login() {
        performMinimalDeactivationOfAllRegisteredNodes();
        if (validationManager.isValid()) {
            getUseCase().setState(State.PROCESSING_PLEASE_WAIT);
            // The caching choice is saved only when the checkbox is visible, that is, for tokens
            // that need a signature PIN while caching is enabled.
            if (pinCachingCheckbox.isVisible()) {
                pinCachingController.savePinCaching(getConfig(), pinCachingCheckbox.isSelected());
                getConfig().save();
            }
            resetOnActionStart();
            final LoginUseCase useCase = getUseCase();
            Service<Void> service = new Service<Void>() {

                @Override
                protected Task<Void> createTask() {
                    return new Task<Void>() {

                        @Override
                        protected Void call() {
                            // The PIN is read inside the task when it runs, not at the moment the
                            // button is pressed.
                            String pin = norriviaPasswordField.getPinField().getText();
                            useCase.setState(de.norrivia.authenticator.domain.usecases.State.PROCESSING(Messages.get().getRandom()));
                            useCase.execute(pin.toCharArray(), getNorriviaPasswortField(), getOkButton(), getCancelButton());
                            AuthenticatorConfiguration.getCrypto().updatePin(pin);
                            useCase.setState(de.norrivia.authenticator.domain.usecases.State.SUCCESS(Messages.get().challengeSigned()));
                            return null;
                        }
                    };
                }
            };
            bindServiceMessages(service);
            // No success handler is registered here; the task sets the success state itself.
            service.setOnFailed(getDefaultOnFailed());
            service.start();
        }
    }

    @Override
    public void onDisplay() {
        super.onDisplay();
        setClearExceptionBehavior(getNorriviaPasswortField());

        // handle PIN Chaching CheckBox
        handlePinChachingCheckBox();

        // When the inherited flag for going to the PUK screen is set, OK is disabled and the menu
        // button is enabled.
        if (super.geheZumPUKScreen) {
            disableOkButton();
            enableMenuButton();
        }
    }

    private void handlePinChachingCheckBox() {
        // The binding keeps the checkbox disabled whenever the password field is disabled.
        pinCachingCheckbox.disableProperty().bind((this.getNorriviaPasswortField().disableProperty()));

        if (AuthenticatorConfiguration.getConfig().getCurrentToken().requiresPinFieldForSignature()
                && getConfig().isPinCachingEnabled()) {
            pinCachingCheckbox.setVisible(true);
            pinCachingCheckbox.setSelected(true);
        } else {
            pinCachingCheckbox.setVisible(false);
            pinCachingCheckbox.setSelected(false);
        }
    }
}
