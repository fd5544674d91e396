package de.norrivia.authenticator.domain.valueobjects.validation.elsterpasswordfield;

import de.codecentric.messages.Messages;
import de.norrivia.authenticator.domain.valueobjects.validation.ValidationResult;
import de.norrivia.authenticator.domain.valueobjects.validation.ValidationStatus;
import de.norrivia.authenticator.javafx.ui.NorriviaPasswordField;
import de.norrivia.authenticator.token.BlackList;
import de.norrivia.authenticator.utils.ExceptionHelper;
import de.norrivia.client.shared.exceptions.PinErrorException;

import java.util.Objects;
import java.util.function.Supplier;

/**
 * This {@link InputValidation} invalidates if the current text of the {@link NorriviaPasswordField}
 * is in the {@link BlackList} provided in the constructors.
 * <p>
 * In addition to the standard behavior, the class supports adding the current value to the black
 * list via the {@link #addCurrentInputToBlacklist(PinErrorException)} function. Afterwards, the
 * validation state is updated.
 */
public class InputNotBlacklistedValidation extends NorriviaPasswordFieldValidation {
  /**
   * The blacklist that is checked by this validation.
   */
  private final BlackList blacklist;

  /**
   * Constructor for that does not sets the validation manager
   *
   * @param norriviaPasswordFieldSupplier the password field whose input is in the black list
   * @param blacklist the black list to check. Field is mandatory and cannot be null.
   */
  public InputNotBlacklistedValidation(Supplier<NorriviaPasswordField> norriviaPasswordFieldSupplier,
      BlackList blacklist) {
    // The default message is not used here, because every error message comes from the blacklist
    // reason.
    super(norriviaPasswordFieldSupplier, "ignored");

    // A null blacklist is rejected at construction.
    this.blacklist = Objects.requireNonNull(blacklist);
  }

  /**
   * Checks if the current text of the {@link NorriviaPasswordField} is in the {@link BlackList}
   * provided in the constructors.
   */
  @Override
  public void validate() {
    String currentInput = getUiElement().getPinField().getText();

    // The check is an exact lookup of the current text in the blacklist.
    if (blacklist.isBlackListed(currentInput)) {
      final Throwable blacklistReason = blacklist.getBlacklistReason(currentInput);
      // If ExceptionHelper yields a PinErrorException for the stored reason, its message is shown.
      // Otherwise the message of the raw reason is used.
      final PinErrorException pinErrorException = ExceptionHelper.getPinErrorException(blacklistReason);
      if (pinErrorException != null) {
        setValidationResult(ValidationStatus.BLOCKING_ERROR,
                Messages.fromException(pinErrorException));
      } else {
        setValidationResult(ValidationStatus.BLOCKING_ERROR,
                Messages.fromException(blacklistReason));
      }
    } else {
      setValidationResult(ValidationResult.OK);
    }
  }

  /**
   * Adds the current input to the black list that is connected to this validation.
   * <p>
   * This method should be called by the consumer of this validation, if he knows that the PIN
   * eventually entered was false. Afterwards, this validation's result is implicitly updated via
   * the {@link ValidationManager}.
   *
   * @param reason the reason why the current input is added
   */
  public void addCurrentInputToBlacklist(PinErrorException reason) {
    // The input must be added before revalidating. Otherwise validate would still find it absent
    // and report OK.
    blacklist.add(getUiElement().getPinField().getText(), reason);
    // Revalidates through the manager, so the field shows as blocked right after the call.
    validateManager();
  }
}
