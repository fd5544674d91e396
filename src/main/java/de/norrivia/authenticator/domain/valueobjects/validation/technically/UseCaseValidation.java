/*
 * Mirrors a use case's state as a validation result and revalidates whenever that state changes.
 * setUseCase moves one listener from the old use case to the new one and validates at once. The
 * constructor runs validate before any use case is set, which gives UNKNOWN. In the ERROR state, a
 * recorded throwable is judged by the inherited throwable assessment.
 */
package de.norrivia.authenticator.domain.valueobjects.validation.technically;

import de.norrivia.authenticator.domain.usecases.State;
import de.norrivia.authenticator.domain.usecases.UseCase;
import de.norrivia.authenticator.domain.valueobjects.validation.ValidationResult;
import de.norrivia.authenticator.domain.valueobjects.validation.ValidationStatus;

import javafx.beans.value.ChangeListener;

import org.apache.commons.lang3.StringUtils;

public class UseCaseValidation extends ExceptionValidation {

    private UseCase<?> useCase;
    /**
     * Kept in a field so that the same instance can be removed from the previous use case in
     * setUseCase.
     */
    private final ChangeListener<State> stateListener = (observable, oldState, newState) -> validateManager();

    public UseCaseValidation() {
        validate();
    }

    public void setUseCase(UseCase<?> useCase) {
        LOGGER.trace("Usecase: {}", useCase);

        if (this.useCase != null) {
            this.useCase.stateProperty().removeListener(stateListener);
        }
        this.useCase = useCase;
        // Setting null only detaches the listener; no validation runs, so the last result stays in
        // place.
        if (this.useCase != null) {
            this.useCase.stateProperty().addListener(stateListener);
            validateManager();
        }
    }

    @Override
    public void validate() {
        if (useCase == null) {
            setValidationResult(ValidationResult.UNKNOWN);
        } else {
            State state = useCase.getState();
            State.StateType stateType = state.getStateType();

            switch (stateType) {
                case SUCCESS:
                    // isBlank treats null, empty and whitespace-only details as none, so only real
                    // text turns success into NON_BLOCKING_INFO.
                    if (StringUtils.isBlank(state.getStateDetails())) {
                        setValidationResult(ValidationResult.OK);
                    } else {
                        setValidationResult(ValidationResult.of(ValidationStatus.NON_BLOCKING_INFO, state.getStateDetails()));
                    }
                    break;
                case ERROR:
                    if (useCase.hasException()) {
                        Throwable throwable = useCase.throwableProperty().get();
                        // With the default assessment, a PinIncorrectException yields
                        // NON_BLOCKING_ERROR and any other throwable yields BLOCKING_ERROR; each
                        // uses the state details as its text.
                        setValidationResult(getThrowableAssessment().apply(throwable), state.getStateDetails());
                    } else {
                        setValidationResult(ValidationStatus.NON_BLOCKING_ERROR, state.getStateDetails());
                    }
                    break;
                case WAITING:
                    setValidationResult(ValidationResult.OK);
                    break;
                case PROCESSING:
                    setValidationResult(ValidationResult.of(ValidationStatus.PROCESSING, state.getStateDetails()));
                    break;
                case CANCELED_BY_USER:
                    setValidationResult(ValidationResult.of(ValidationStatus.BLOCKING_WARN, state.getStateDetails()));
                    break;
                case CANCELED_BY_ERROR:
                    setValidationResult(ValidationResult.of(ValidationStatus.BLOCKING_ERROR, state.getStateDetails()));
                    break;
                default:
                    setValidationResult(ValidationResult.of(ValidationStatus.BLOCKING_ERROR, "Undefinierter Status"));
            }
        }
    }
}
