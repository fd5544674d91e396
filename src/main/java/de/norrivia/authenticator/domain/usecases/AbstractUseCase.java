/*
 * Base for use cases that keeps an observable JavaFX state, an observable error, a result object
 * and listeners for external cancellation. Cancel and error callbacks write into the
 * UseCaseResult. setState moves the state until it becomes final, and later changes are then
 * ignored. Moving the state normally clears a stored error, so an error stays visible only until
 * the next state change, unless the state being left is CANCELED_BY_USER.
 */
package de.norrivia.authenticator.domain.usecases;

import de.norrivia.authenticator.server.exceptions.GeneralErrorException;
import de.norrivia.authenticator.util.ErrorCodeException;

import java.util.Collection;
import java.util.HashSet;

import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractUseCase<T> implements UseCase<T> {

    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractUseCase.class);

    /**
     * Starts in WAITING_FOR_USER. Outside code gets only read-only views and changes the value
     * through setState.
     */
    private final ReadOnlyObjectWrapper<State> stateProperty = new ReadOnlyObjectWrapper<>(State.WAITING_FOR_USER);

    private final ReadOnlyObjectWrapper<Throwable> throwableProperty = new ReadOnlyObjectWrapper<>();

    private UseCaseParameterAdapter useCaseParameterAdapter;

    /**
     * getClass() here yields the concrete subclass, so the result is created with that class and
     * not with AbstractUseCase.
     */
    private final UseCaseResult<T> useCaseResult = new UseCaseResult<>(getClass());

    /**
     * A HashSet, so adding the same Runnable twice registers it once, and listeners run in no
     * fixed order.
     */
    private Collection<Runnable> externallyCanceledListeners = new HashSet<>();

    public void setUseCaseParameterAdapter(UseCaseParameterAdapter useCaseParameterAdapter) {
        this.useCaseParameterAdapter = useCaseParameterAdapter;
    }

    public UseCaseParameterAdapter getUseCaseParameterAdapter() {
        return useCaseParameterAdapter;
    }

    @Override
    public UseCaseResult<T> getUseCaseResult() {
        return useCaseResult;
    }

    @Override
    public void cancelledByUserPressedCancelButton(final ErrorCodeException errorCodeException) {
        getUseCaseResult().setFailed(errorCodeException);
    }

    @Override
    public void cancelledByUserPressedCancelButton() {
        getUseCaseResult().setCancelledByUserPressedCancelButton();
    }

    @Override
    public void cancelledByUserStartingNewNorriviaOnlinePortalUseCase() {
        // Listeners run before the result is marked. If one throws, the remaining listeners are
        // skipped and the result is not marked cancelled.
        externallyCanceledListeners.forEach(Runnable::run);
        getUseCaseResult().setCancelledByUserStartingNewNorriviaOnlinePortalUseCase();
    }

    public void addExternallyCanceledListeners(Runnable cancelListener) {
        externallyCanceledListeners.add(cancelListener);
    }

    @Override
    public void handleUnexpectedError(final Throwable throwable) {
        // An ErrorCodeException is stored as is. Any other throwable is replaced by a new
        // GeneralErrorException, so its type and message are not kept in the result.
        if (throwable instanceof ErrorCodeException errorCodeException) {
            getUseCaseResult().setFailed(errorCodeException);
        } else {
            getUseCaseResult().setFailed(new GeneralErrorException());
        }
    }

    @Override
    public State getState() {
        return stateProperty.get();
    }

    @Override
    public ReadOnlyObjectProperty<State> stateProperty() {
        return stateProperty.getReadOnlyProperty();
    }

    @Override
    public void setState(State state) {
        // Locks on the class, not the instance, so state changes of all use cases are serialized
        // against each other.
        synchronized (AbstractUseCase.class) {
            // Example: once getState() reports a final state, setState(WAITING_FOR_USER) only
            // logs, and the state stays as it was.
            if (!getState().isFinal()) {
                if (hasException()) {
                    // A stored error survives only when the state being left is CANCELED_BY_USER;
                    // from any other non-final state it is cleared before the new state is set.
                    if (!getState().equals(State.CANCELED_BY_USER)) {
                        clearException();
                    }
                }
                stateProperty.set(state);
            } else {
                LOGGER.trace("Der UseCase ist bereits in einem finalen Zustand und wird den Statuswechsel ignorieren: {}", state);
            }
        }
    }

    @Override
    public void setException(final Throwable throwable) {
        LOGGER.info("Setze Fehler: " + throwable.getClass().getSimpleName());
        throwableProperty.set(throwable);
    }

    @Override
    public void clearException() {
        LOGGER.trace("Leere Fehlerstatus");
        throwableProperty.set(null);
    }

    @Override
    public ReadOnlyObjectProperty<Throwable> throwableProperty() {
        return throwableProperty.getReadOnlyProperty();
    }

    @Override
    public boolean hasException() {
        return throwableProperty.get() != null;
    }
}
