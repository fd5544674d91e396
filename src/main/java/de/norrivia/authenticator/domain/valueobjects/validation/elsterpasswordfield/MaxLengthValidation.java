package de.norrivia.authenticator.domain.valueobjects.validation.elsterpasswordfield;

import de.norrivia.authenticator.domain.valueobjects.validation.ValidationResult;
import de.norrivia.authenticator.javafx.ui.NorriviaPasswordField;

/**
 * This validation fails if the text of the field is longer than the passed max length.
 *
 */
public class MaxLengthValidation extends NorriviaPasswordFieldValidation {

  private final int maxLength;

  /**
   * Constructor
   *
   * @param norriviaPasswordField the password field to be validated
   * @param message the defaultMessage
   * @param maxLength the maximum allowed length of the input text
   */
  public MaxLengthValidation(NorriviaPasswordField norriviaPasswordField, String message,
      int maxLength) {
    super(() -> norriviaPasswordField, message);

    // No range check is made; the limit is used as given.
    this.maxLength = maxLength;
  }

  /**
   * Prueft, ob die Eingabe die maximale Laenge ueberschreitet.
   */
  @Override
  public void validate() {
    final String currentPin = getUiElement().getPinField().getText();
    // Null text counts as length 0. The limit is inclusive: with maxLength 8, eight characters
    // pass and nine fail.
    final int currentLength = currentPin == null ? 0 : currentPin.length();

    // checke gegen die maximale Laenge
    if (currentLength > maxLength) {
      this.setValidationResult(getDynamicValidationResultWarnError());
    } else {
      this.setValidationResult(ValidationResult.OK);
    }
  }
}
