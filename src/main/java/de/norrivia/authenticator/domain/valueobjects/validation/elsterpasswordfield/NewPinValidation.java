package de.norrivia.authenticator.domain.valueobjects.validation.elsterpasswordfield;

import de.codecentric.messages.Messages;
import de.norrivia.authenticator.domain.valueobjects.validation.ValidationResult;
import de.norrivia.authenticator.domain.valueobjects.validation.ValidationStatus;
import de.norrivia.authenticator.javafx.ui.NorriviaPasswordField;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/**
 * This validation marks a {@link NorriviaPasswordField} as invalid if its input matches the input in
 * a second NorriviaPasswordField.
 *
 */
public class NewPinValidation extends NorriviaPasswordFieldValidation {

  /**
   * The field to check against.
   */
  private final NorriviaPasswordField oldNorriviaPasswordField;

  /**
   * Constructor.
   *
   * @param oldNorriviaPasswordField the field whose input is checked against
   * @param newNorriviaPasswordField the field whose input must not match
   */
  public NewPinValidation(NorriviaPasswordField oldNorriviaPasswordField,
      NorriviaPasswordField newNorriviaPasswordField) {
    super(() -> newNorriviaPasswordField, Messages.get().newAndOldPinMatch());

    this.oldNorriviaPasswordField = Objects.requireNonNull(oldNorriviaPasswordField);
  }

  @Override
  public void validate() {
    final String oldPin = oldNorriviaPasswordField.getPinField().getText();
    final String newPin = getUiElement().getPinField().getText();

    // Empty or null new input is not flagged here.
    if (StringUtils.isEmpty(newPin)) {
      this.setValidationResult(ValidationResult.OK);
    } else if (StringUtils.equals(newPin, oldPin)) {
      this.setValidationResult(ValidationResult.of(ValidationStatus.BLOCKING_ERROR, getDefaultMessage()));
    } else {
      this.setValidationResult(ValidationResult.OK);
    }
  }
}
