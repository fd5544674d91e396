/*
 * JavaFX controller for the acting person linking screen; getPinUsage hands the base class
 * Token::requiresPinFieldForSignature as its PIN predicate. login validates the input, switches
 * the use case to processing, and starts a Service whose task reads the PIN, executes the use case
 * with this screen's field and buttons, stores the PIN in the crypto component and reports
 * success. Failures of the task go to the default failure handler.
 */
package de.norrivia.authenticator.javafx.controllers;

import de.codecentric.messages.Messages;
import de.norrivia.authenticator.domain.configuration.AuthenticatorConfiguration;
import de.norrivia.authenticator.domain.usecases.State;
import de.norrivia.authenticator.domain.usecases.VerknuepfeHandelndePersonUseCase;
import de.norrivia.authenticator.token.Token;

import java.util.function.Predicate;

import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.fxml.FXML;

public class VerknuepfeHandelndePersonScreen extends AbstractPinUsageUseCaseScreen<VerknuepfeHandelndePersonUseCase> {
	@Override
	Predicate<Token> getPinUsage() {
		return Token::requiresPinFieldForSignature;
	}

	public VerknuepfeHandelndePersonScreen() {
        super(VerknuepfeHandelndePersonUseCase.class);
    }

    @FXML
    public void login() {
    	performMinimalDeactivationOfAllRegisteredNodes();
    	
    	if(validationManager.isValid()) {
    		super.getUseCase().setState(State.PROCESSING_PLEASE_WAIT);
    		resetOnActionStart();
    		VerknuepfeHandelndePersonUseCase useCase = super.getUseCase();
    		Service<Void> service = new Service<>() {
    			@Override
    			protected Task<Void> createTask() {
    				return new Task<>() {
    					@Override
    					protected Void call() {
    						// Runs on the service's background thread, so the blocking portal call
    						// and signing do not freeze the UI.
    						String pin = norriviaPasswordField.getPinField().getText();

    						useCase.setState(de.norrivia.authenticator.domain.usecases.State.PROCESSING(Messages.get().getRandom()));

    						useCase.execute(pin.toCharArray(), getNorriviaPasswortField(), getOkButton(), getCancelButton());
    						// Reached only when execute returns without an exception; otherwise
    						// both the PIN update and the success state are skipped.
    						AuthenticatorConfiguration.getCrypto().updatePin(pin);
    						useCase.setState(de.norrivia.authenticator.domain.usecases.State.SUCCESS(Messages.get().m_authorizedRepresentativeAuthorized()));
    						return null;
    					}
    				};
    			}
    		};

    		bindServiceMessages(service);
    		service.setOnFailed(getDefaultOnFailed());
    		service.start();
    	}
    }

    @Override
    public void onDisplay() {
		super.onDisplay();
		setClearExceptionBehavior(getNorriviaPasswortField());
		if(super.geheZumPUKScreen) {
    		disableOkButton();
    		enableMenuButton();
    	}
    	
    	
    }
}
