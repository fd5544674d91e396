/*
 * Raises a trivial blocking error while the pin field is empty. When the validation is built with
 * a screen whose isAutoFillPin is true, a non-empty entry yields OK_ALWAYS_SHOW with the
 * pin-cached message instead of plain OK. An empty entry gives the same result in both cases.
 */
package de.norrivia.authenticator.domain.valueobjects.validation.elsterpasswordfield;

import de.codecentric.messages.Messages;
import de.norrivia.authenticator.domain.valueobjects.validation.ValidationResult;
import de.norrivia.authenticator.domain.valueobjects.validation.ValidationStatus;
import de.norrivia.authenticator.javafx.controllers.AbstractPinUsageUseCaseScreen;
import de.norrivia.authenticator.javafx.ui.NorriviaPasswordField;

import org.apache.commons.lang3.StringUtils;

/**
 * Diese Validation wird ausgeloest, wenn kein Passwort eingegeben wurde.
 *
 */
public class DefaultPasswordFieldValidation extends NorriviaPasswordFieldValidation {

  /**
   * This field stays null unless the three-argument constructor is used, and validate treats null
   * like auto-fill being off.
   */
  private AbstractPinUsageUseCaseScreen<?> screen;

  /**
   * Constructor
   *
   * @param defaultMessage
   */
  public DefaultPasswordFieldValidation(NorriviaPasswordField norriviaPasswordField, String defaultMessage) {
    super(() -> norriviaPasswordField, defaultMessage);
  }



  /**
   * Alternativer Constructor mit Referenz auf Screen um Pin Cached Anzeige verwenden zu können
   *
   * @param norriviaPasswordField
   * @param defaultMessage
   */
  public DefaultPasswordFieldValidation(AbstractPinUsageUseCaseScreen<?> screen,
      NorriviaPasswordField norriviaPasswordField, String defaultMessage) {
    this(norriviaPasswordField, defaultMessage);
    this.screen = screen;

  }

  /**
   * Methode checkt, ob ein Passwort eingegeben wurde.
   */
  @Override
  public void validate() {
    final String password = getUiElement().getPinField().getText();

    // The screen is asked again on each validation, so a change in its auto-fill state takes
    // effect at the next check.
    if (screen != null && screen.isAutoFillPin()) {
      // StringUtils.isEmpty treats both null and "" as empty. For example, "1234" with auto-fill
      // on gives OK_ALWAYS_SHOW, while "" gives BLOCKING_TRIVIAL with the default message.
      setValidationResult(StringUtils.isEmpty(password)
          ? ValidationResult.of(ValidationStatus.BLOCKING_TRIVIAL, this.getDefaultMessage())
          : ValidationResult.of(ValidationStatus.OK_ALWAYS_SHOW, Messages.get().pinCached()));
    } else {
      this.setValidationResult(
          StringUtils.isEmpty(password)
              ? ValidationResult.of(ValidationStatus.BLOCKING_TRIVIAL, this.getDefaultMessage())
              : ValidationResult.OK);
    }
  }
}
