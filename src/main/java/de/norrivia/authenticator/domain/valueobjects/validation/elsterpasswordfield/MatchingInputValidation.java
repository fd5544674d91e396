package de.norrivia.authenticator.domain.valueobjects.validation.elsterpasswordfield;

import de.codecentric.messages.Messages;
import de.norrivia.authenticator.domain.valueobjects.validation.ValidationResult;
import de.norrivia.authenticator.domain.valueobjects.validation.ValidationStatus;
import de.norrivia.authenticator.javafx.ui.NorriviaPasswordField;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/**
 * This validation marks two {@link NorriviaPasswordField}s invalid if their inputs do not equal.
 *
 */
public class MatchingInputValidation extends NorriviaPasswordFieldValidation {

  /**
   * The "base" of the validation. That means the second field is checked regarding the first's
   * content.
   */
  private final NorriviaPasswordField baseField;

  /**
   * Constructor
   *
   * @param baseField {@link #baseField}
   * @param confirmationField field to be validated, if does not match
   */
  public MatchingInputValidation(NorriviaPasswordField baseField,
      NorriviaPasswordField confirmationField) {
    // The confirmation field is the one that gets marked; baseField is only read.
    super(() -> confirmationField, Messages.get().pinDifferentFromConfirmation());

    // A null base field is rejected at construction.
    this.baseField = Objects.requireNonNull(baseField);
  }

  /**
   * Meethode prueft Konfirmationsfeld, wenn die Konfirmationeingabe nicht stimmt.
   */
  @Override
  public void validate() {

    final String newPin = baseField.getPinField().getText();
    final String newPinConfirmation = getUiElement().getPinField().getText();

    // While the user is still typing, a prefix match is enough. With base "1234", confirmation
    // "12" is OK and "13" is an error. An empty confirmation is OK, since every string starts with
    // "".
    if (getUiElementAdapter().isFocused()) {
      if (newPin.startsWith(newPinConfirmation)) {
        this.setValidationResult(ValidationResult.OK);
      } else {
        this.setValidationResult(ValidationStatus.BLOCKING_ERROR, getDefaultMessage());
      }
    } else {
      // Once focus is lost, blank input is left unflagged. Any non-blank input must equal the base
      // exactly.
      if (StringUtils.isNotBlank(newPinConfirmation)) {
        if (newPinConfirmation.equals(newPin)) {
          this.setValidationResult(ValidationResult.OK);
        } else {
          this.setValidationResult(getDynamicValidationResultWarnError());
        }
      } else {
        this.setValidationResult(ValidationResult.OK);
      }
    }
  }
}
