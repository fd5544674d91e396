/*
 * Pairs a ValidationStatus with an optional message; instances come only from the of factory and
 * have no setters, so the shared UNKNOWN and OK constants can be reused. OK carries a null
 * message, so readers must allow getMessage to return null.
 */
package de.norrivia.authenticator.domain.valueobjects.validation;

public class ValidationResult {

  /**
   * Initial result of every Validation and the value invalidate restores.
   */
  public static final ValidationResult UNKNOWN = of(ValidationStatus.UNKNOWN, "Validierung nicht ausgeführt");
  public static final ValidationResult OK = of(ValidationStatus.OK, null);

  private ValidationStatus validationStatus;
  private String message;

  private ValidationResult(final ValidationStatus validationStatus, final String message) {
    this.validationStatus = validationStatus;
    this.message = message;
  }

  public static ValidationResult of(final ValidationStatus validationStatus, final String message) {
    return new ValidationResult(validationStatus, message);
  }

  public ValidationStatus getValidationStatus() {
    return validationStatus;
  }

  public String getMessage() {
    return message;
  }

  @Override
  public String toString() {
    return "ValidationResult{" +
        "validationStatus=" + validationStatus +
        ", message='" + message + '\'' +
        '}';
  }
}
