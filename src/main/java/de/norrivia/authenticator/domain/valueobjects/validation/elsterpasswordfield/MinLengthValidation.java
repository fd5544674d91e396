package de.norrivia.authenticator.domain.valueobjects.validation.elsterpasswordfield;

import de.norrivia.authenticator.domain.valueobjects.validation.ValidationResult;
import de.norrivia.authenticator.javafx.ui.NorriviaPasswordField;

/**
 * This validation fails if the text of the field is shorter than the minimum length. If the input
 * is empty no message is displayed, except the {@link DefaultPasswordFieldValidation} is chained as
 * well (to be expected).
 */
public class MinLengthValidation extends NorriviaPasswordFieldValidation {


  private final int minLenth;

  /**
   * Constructor
   *
   * @param minLenth the minimum allowed text length for the input field
   */
  public MinLengthValidation(NorriviaPasswordField norriviaPasswordField, String message,
      int minLenth) {
    super(() -> norriviaPasswordField, message);

    this.minLenth = minLenth;
  }

  @Override
  public void validate() {
    final String currentPin = getUiElement().getPinField().getText();
    // Null text counts as length 0, and empty input always passes so that it is handled by
    // DefaultPasswordFieldValidation. With minLenth 6, "" is OK, "12345" is a trivial error and
    // "123456" is OK.
    final int currentLength = currentPin == null ? 0 : currentPin.length();

    // Keine Min-Length Prüfung, wenn das Feld leer ist
    if (currentLength > 0 && currentLength < minLenth) {
      this.setValidationResult(getDynamicValidationResultTrivialError());
    } else {
      this.setValidationResult(ValidationResult.OK);
    }
  }
}
