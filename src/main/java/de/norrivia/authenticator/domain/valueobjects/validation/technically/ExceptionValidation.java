/*
 * Maps a throwable to a validation status through a replaceable function, as the base for
 * validations that judge failures. The shared default function treats no throwable as OK, a
 * PinIncorrectException or any subclass of it as a non-blocking error, and any other throwable as
 * a blocking error. Subclasses read the active function through the getter.
 */
package de.norrivia.authenticator.domain.valueobjects.validation.technically;

import de.norrivia.authenticator.domain.valueobjects.validation.Validation;
import de.norrivia.authenticator.domain.valueobjects.validation.ValidationStatus;
import de.norrivia.client.shared.exceptions.PinIncorrectException;

import java.util.Objects;
import java.util.function.Function;

public abstract class ExceptionValidation extends Validation {

    public static final Function<Throwable, ValidationStatus> throwableValidationStatusFunction = (throwable) -> {
        if (throwable == null) {
            return ValidationStatus.OK;
        } else if (throwable instanceof PinIncorrectException) {
            return ValidationStatus.NON_BLOCKING_ERROR;
        } else {
            return ValidationStatus.BLOCKING_ERROR;
        }
    };

    private Function<Throwable, ValidationStatus> throwableAssessment;

    public ExceptionValidation() {
        setThrowableAssessment(throwableValidationStatusFunction);
    }

    public void setThrowableAssessment(Function<Throwable, ValidationStatus> throwableAssessment) {
        // requireNonNull throws NullPointerException on null, so the assessment is never null
        // after construction and callers of the getter need no check.
        this.throwableAssessment = Objects.requireNonNull(throwableAssessment);
    }

    public Function<Throwable, ValidationStatus> getThrowableAssessment() {
        return throwableAssessment;
    }
}
