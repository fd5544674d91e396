package de.norrivia.authenticator.domain.valueobjects.validation.elsterpasswordfield;

import de.codecentric.messages.Messages;
import de.norrivia.authenticator.domain.valueobjects.validation.ValidationResult;
import de.norrivia.authenticator.domain.valueobjects.validation.ValidationStatus;
import de.norrivia.authenticator.javafx.ui.NorriviaPasswordField;
import de.norrivia.authenticator.utils.CapsLockHelper;

/**
 * Diese Validation warnt, wenn die CapsLock Taste aktiviert ist und das Feld fokussiert ist.
 *
 */
public class CapsLockValidation extends NorriviaPasswordFieldValidation {

  /**
   * Constructor
   *
   * @param norriviaPasswordField
   */
  public CapsLockValidation(NorriviaPasswordField norriviaPasswordField) {
    // The supplier always returns the same field. The message is fixed to the caps-lock warning.
    super(() -> norriviaPasswordField, Messages.get().festelltasteIstAktiviert());
  }

  /**
   * Methode checkt, ob die CapsLock Taste aktiviert wurde.
   */
  @Override
  public void validate() {
    // Warns only while caps lock is on and this field has focus. The warning is NON_BLOCKING_WARN,
    // so it does not stop submission.
    if (CapsLockHelper.getCAPSLockState() && getUiElementAdapter().isFocused()) {
      // In diesem Fall, wird bewusst keine Focus ausgeloest!
      this.setValidationResult(ValidationStatus.NON_BLOCKING_WARN, getDefaultMessage());
      // The caps-lock indicator is shown together with the warning and hidden again in the else
      // branch.
      getUiElement().getCapsLock().setVisible(true);
      getUiElement().getCapsLock().setManaged(true);
    } else {
      getUiElement().getCapsLock().setVisible(false);
      getUiElement().getCapsLock().setManaged(true);
      this.setValidationResult(ValidationResult.OK);
    }
  }
}
