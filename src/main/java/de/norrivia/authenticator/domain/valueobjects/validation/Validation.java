/*
 * Base for a single check that publishes its outcome as an observable ValidationResult, which
 * starts as UNKNOWN and is reset to it by invalidate. Subclasses implement validate and store
 * outcomes through setValidationResult. A ValidationManager can be attached, and attaching one
 * immediately asks it to validate.
 */
package de.norrivia.authenticator.domain.valueobjects.validation;

import java.util.Objects;
import java.util.Optional;

import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class Validation {

  protected Logger LOGGER = LoggerFactory.getLogger(this.getClass());
  private ValidationManager validationManager;

  /**
   * Never holds null because setValidationResult rejects it, so getValidationStatus and getMessage
   * can dereference the current value.
   */
  private ReadOnlyObjectWrapper<ValidationResult> validationResult = new ReadOnlyObjectWrapper<>(ValidationResult.UNKNOWN);

  public void invalidate() {
    setValidationResult(ValidationResult.UNKNOWN);
  }

  public abstract void validate();

  public void setValidationResult(final ValidationStatus validationStatus, final String message) {
    setValidationResult(ValidationResult.of(validationStatus, message));
  }

  /**
   * Passing null throws NullPointerException and keeps the previous result.
   */
  public void setValidationResult(final ValidationResult validationResult) {
    this.validationResult.set(Objects.requireNonNull(validationResult));
  }

  public ValidationStatus getValidationStatus() {
    return validationResultProperty().get().getValidationStatus();
  }

  public ReadOnlyObjectProperty<ValidationResult> validationResultProperty() {
    return this.validationResult.getReadOnlyProperty();
  }

  public String getMessage() {
    return validationResultProperty().get().getMessage();
  }

  /**
   * Null is rejected; a successful set triggers validateManager at once, so the manager runs its
   * validation at attach time.
   */
  public void setValidationManager(final ValidationManager validationManager) {
    this.validationManager = Objects.requireNonNull(validationManager);
    validateManager();
  }

  protected void validateManager() {
    // Without an attached manager this only logs at trace level.
    getValidationManager().ifPresentOrElse(ValidationManager::validate,
        () -> LOGGER.trace("Es gibt keinen ValidationManager, der validieren könnte!"));
  }

  public Optional<ValidationManager> getValidationManager() {
    return Optional.ofNullable(this.validationManager);
  }

  @Override
  public String toString() {
    // A null message is printed as an empty string.
    return getClass().getSimpleName() + " -> " + getValidationStatus() + ": "
        + (getMessage() == null ? "" : getMessage().replaceAll("\r\n", "\\n"));
  }
}
