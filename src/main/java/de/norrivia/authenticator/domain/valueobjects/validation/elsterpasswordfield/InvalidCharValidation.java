package de.norrivia.authenticator.domain.valueobjects.validation.elsterpasswordfield;

import de.norrivia.authenticator.domain.valueobjects.validation.ValidationResult;
import de.norrivia.authenticator.javafx.ui.NorriviaPasswordField;

/**
 * Diese Validation wird ausgeloest, wenn unerlaubte Zeichen eingegeben wurden.
 *
 */
public class InvalidCharValidation extends NorriviaPasswordFieldValidation {

  /**
   * Constructor.
   *
   * @param defaultMessage
   */
  public InvalidCharValidation(NorriviaPasswordField norriviaPasswordField, String defaultMessage) {
    super(() -> norriviaPasswordField, defaultMessage);
  }

  /**
   * Methode checkt, ob das Passwortfeld ein unerlaubtes Zeichen enthält
   */
  @Override
  public void validate() {
    if (hasPinInvalidCharacter(getUiElement().getPinField().getText())) {
      this.setValidationResult(getDynamicValidationResultWarnError());
    } else {
      this.setValidationResult(ValidationResult.OK);
    }
  }

  /**
   * Feststellen von Invaliden Zeichen.
   *
   * @param pin zu prüfende Eingabe
   * @return true wenn die Eingabe ungültige Zeichen enthält, sonst false
   */
  private boolean hasPinInvalidCharacter(String pin) {
    // Null input counts as having no invalid characters.
    if (pin == null) {
      return false;
    }
    // Jedes Zeichen prüfen, nur Codes 32 bis 126 (druckbare ASCII-Zeichen) sind erlaubt
    int decValue;
    for (int i = 0; i < pin.length(); i++) {
      char character = pin.charAt(i);
      // The hex round trip yields the char's numeric code. For example, 'A' becomes "41" and then
      // 65.
      decValue = Integer.parseInt(Integer.toHexString(character), 16);
      // Only 32 to 126 pass. A space (32) and '~' (126) are allowed, while a tab (9) or 'é' (233)
      // makes the whole input invalid.
      if (decValue < 32 || decValue > 126)
        return true;
    }
    return false;
  }

}
