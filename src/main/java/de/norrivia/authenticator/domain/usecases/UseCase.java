/*
 * Declares what every use case must offer: awaitResult, which returns an AutoSubmitFormHtmlPage or
 * throws a timeout or one of two cancellation exceptions; notifications for cancellation, a wrong
 * token and a failed decrypt; a UseCaseResult typed by T; and state and exception values published
 * as read-only JavaFX properties. The two default methods both return true unless an
 * implementation overrides them.
 */
package de.norrivia.authenticator.domain.usecases;

import de.norrivia.authenticator.domain.usecases.autosubmitformpage.AutoSubmitFormHtmlPage;
import de.norrivia.authenticator.javafx.ui.ScreenSpec;
import de.norrivia.authenticator.server.exceptions.ActionIsDeprecatedException;
import de.norrivia.authenticator.util.ErrorCodeException;

import javafx.beans.property.ReadOnlyObjectProperty;

public interface UseCase<T> {
    /**
     * The three checked exceptions each carry the use case class, so a caller can tell which use
     * case ended.
     */
    AutoSubmitFormHtmlPage awaitResult() throws UseCaseTimeoutException, UseCaseCancelledByUserPressedCancelButtonException, UseCaseCancelledByUserStartingNewNorriviaOnlinePortalUseCaseException;

    void cancelledByUserPressedCancelButton();
    
    /**
     * Diese Methode wird gerufen, wenn der User einen Cancel mit ErrorCodeException macht.
     */
    void cancelledByUserPressedCancelButton(ErrorCodeException errorCodeException);

    void cancelledByUserStartingNewNorriviaOnlinePortalUseCase();

    State getState();
    
    
    void wrongtoken();
    
    void decryptFailed();

    String getUseCaseName();

    UseCaseResult<T> getUseCaseResult();

    boolean requiresConfiguredToken();

    default boolean isApplicableForCurrentToken() {
        return true;
    }

    default boolean iconifyUiAfterSuccess() {
        return true;
    }

    void handleUnexpectedError(Throwable throwable);

    void checkIsDepricated() throws ActionIsDeprecatedException;
    
    ScreenSpec getScreenSpec();


    /**
     * The read-only view lets callers observe state changes, while writes go only through
     * setState.
     */
    ReadOnlyObjectProperty<State> stateProperty();

    void setState(State state);

    void clearException();

    ReadOnlyObjectProperty<Throwable> throwableProperty();

    boolean hasException();

    void setException(Throwable throwable);
}
