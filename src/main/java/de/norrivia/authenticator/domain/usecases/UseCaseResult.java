/*
 * Holds the outcome of one use case run in atomic fields, so one thread can record it while
 * another reads it. Setters record a result, an error, or one of four flags, and nothing resets
 * them. getResult turns the recorded state into either a value or an exception, using a fixed
 * priority: the cancel button, a new portal use case, a wrong token, a failed decrypt, then the
 * stored error, and only then the result.
 */
package de.norrivia.authenticator.domain.usecases;

import de.codecentric.messages.Messages;
import de.norrivia.authenticator.conf.BaseConfiguration;
import de.norrivia.authenticator.server.exceptions.ActionCanceltByUserException;
import de.norrivia.authenticator.server.exceptions.DecryptFileException;
import de.norrivia.authenticator.server.exceptions.PasswortLockedException;
import de.norrivia.authenticator.server.exceptions.WrongTokenException;
import de.norrivia.authenticator.util.ErrorCodeException;
import de.norrivia.client.shared.Constants;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class UseCaseResult<T> {
    private static final Logger LOGGER = LoggerFactory.getLogger(UseCaseResult.class);

    private final AtomicBoolean canceledByUserPressedCancelButtonReference;

    private final AtomicBoolean wrongTokenAction;

    private final AtomicBoolean decryptFailedAction;
    
    private final AtomicBoolean canceledByUserStartingNewNorriviaOnlinePortalUseCaseReference;
    
    private final AtomicReference<T> resultReference = new AtomicReference<>();

    private final AtomicReference<ErrorCodeException> errorReference;

    /**
     * Passed into the new-portal-use-case exception so that the caller knows which use case was
     * cancelled.
     */
    private final Class<? extends UseCase> useCaseClass;
    
    public UseCaseResult(Class<? extends UseCase> useCaseClass) {
        this.useCaseClass = useCaseClass;
        this.canceledByUserPressedCancelButtonReference = new AtomicBoolean(false);
        this.canceledByUserStartingNewNorriviaOnlinePortalUseCaseReference = new AtomicBoolean(false);
        this.wrongTokenAction  = new AtomicBoolean(false);
        this.decryptFailedAction = new AtomicBoolean (false);
        this.errorReference = new AtomicReference<>();
    }
    
    public void setFinished(T result) {
        this.resultReference.set(result);
    }

    public void setFailed(ErrorCodeException errorCodeException) {
        this.errorReference.set(errorCodeException);
    }

    /**
     * When the current token's PIN status is locked, the cancel is recorded as a
     * PasswortLockedException failure instead of setting the cancel flag. Any exception while
     * reading the configuration or token falls back to setting the cancel flag, and that exception
     * is discarded.
     */
    public void setCancelledByUserPressedCancelButton() {
        try {
            if (BaseConfiguration.getConfig().getCurrentToken().getPinStatus() == Constants.PinState.statusLocked) {
                ErrorCodeException exception = new PasswortLockedException();
                LOGGER.error("Aktion gescheitert: " + Messages.fromException(exception));
                this.setFailed(exception);
            } else {
                this.canceledByUserPressedCancelButtonReference.set(true);
            }
        } catch (Exception e) {
            this.canceledByUserPressedCancelButtonReference.set(true);
        }
    }
    
    public void setdecryptFailedAction() {
        this.decryptFailedAction.set(true);
    }
    
    public void setwrongTokenAction() {
        this.wrongTokenAction.set(true);
    }
    
    public void setCancelledByUserStartingNewNorriviaOnlinePortalUseCase() {
    	this.canceledByUserStartingNewNorriviaOnlinePortalUseCaseReference.set(true);
    }
    
    /**
     * Flags take precedence over the error and the result. If both the cancel flag and an error
     * were set, the caller sees ActionCanceltByUserException. That exception, WrongTokenException,
     * DecryptFileException and ErrorCodeException are thrown without being declared, so they must
     * be unchecked.
     */
    public T getResult() throws UseCaseCancelledByUserPressedCancelButtonException,
                                UseCaseCancelledByUserStartingNewNorriviaOnlinePortalUseCaseException {
        if (this.canceledByUserPressedCancelButtonReference.get()) {
            throw new ActionCanceltByUserException();
        } else if (this.canceledByUserStartingNewNorriviaOnlinePortalUseCaseReference.get()) {
        	throw new UseCaseCancelledByUserStartingNewNorriviaOnlinePortalUseCaseException(useCaseClass);
        } else if (this.wrongTokenAction.get()) {
            throw new WrongTokenException();
        } else if (this.decryptFailedAction.get()) {
            throw new DecryptFileException();
        }
        
        ErrorCodeException errorCodeException = this.errorReference.get();
        
        if (errorCodeException != null) {
            throw errorCodeException;
        } else {
            // Returns null when setFinished was never called or was called with null.
            return (this.resultReference.get());
        }
    }
}
