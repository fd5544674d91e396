/*
 * Renews certificates after the user enters a PIN. renewCertificates validates first, sets the use
 * case to processing, then runs it on a background Service. Only after execute returns without an
 * exception does it store the PIN, mark success and re-enable the menu. onDisplay keeps the OK
 * button disabled and the menu enabled when the PUK flag is set, and validates again.
 */
package de.norrivia.authenticator.javafx.controllers;

import de.codecentric.messages.Messages;
import de.norrivia.authenticator.domain.configuration.AuthenticatorConfiguration;
import de.norrivia.authenticator.domain.usecases.State;
import de.norrivia.authenticator.domain.usecases.certificates.renew.RenewCertificatesUseCase;
import de.norrivia.authenticator.token.Token;

import java.util.function.Predicate;

import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.scene.layout.VBox;

public class RenewCertificatesScreen extends AbstractPinUsageUseCaseScreen<RenewCertificatesUseCase> {

    public RenewCertificatesScreen() {
        super(RenewCertificatesUseCase.class);
    }

    @Override
    public VBox getVBox() {
        return null;
    }

    public void renewCertificates() {
        performMinimalDeactivationOfAllRegisteredNodes();
        // When validation fails, nothing runs beyond the minimal deactivation.
        if (validationManager.isValid()) {
            LOGGER.info("User pressed the renew certificates button");

            resetOnActionStart();
            final RenewCertificatesUseCase useCase = this.getUseCase();
            // The processing state is set on the FX thread before the service exists, so it shows
            // even before the task starts.
            useCase.setState(State.PROCESSING(Messages.get().certificatesRenewing()));

            Service<Void> service = new Service<Void>() {
                @Override
                protected Task<Void> createTask() {
                    return new Task<Void>() {
                        @Override
                        protected Void call() throws Exception {
                            String pin = RenewCertificatesScreen.this.norriviaPasswordField.getPinField().getText();
                            useCase.execute(pin.toCharArray());
                            LOGGER.info("use case executed without throwing an exception");
                            // only save the PIN if no exception occurred
                            AuthenticatorConfiguration.getCrypto().updatePin(pin);

                            useCase.setState(de.norrivia.authenticator.domain.usecases.State.SUCCESS(Messages.get().certificatesRenewed()));
                            RenewCertificatesScreen.this.enableMenuButton();
                            return null;
                        }
                    };
                }
            };
            // Only a failure handler is registered. Success is reported through the use-case state
            // set inside the task.
            service.setOnFailed(getDefaultOnFailed());
            service.start();
        }
    }

    @Override
    public void onDisplay() {
        super.onDisplay();
        setClearExceptionBehavior(getNorriviaPasswortField());
        if (super.geheZumPUKScreen) {
            disableOkButton();
            enableMenuButton();
        }
        validationManager.validate();
    }

    @Override
    Predicate<Token> getPinUsage() {
        // Unlike the signature screens, PIN entry here depends on whether the token needs a PIN
        // field at all.
        return Token::requiresPinField;
    }
}
