/*
 * Checks PIN input: a six-character rule for a PIN typed into a NorriviaPasswordField, a
 * printable-ASCII character rule, and a separate 1-to-128 length range for a signature-card PIN
 * string. checkPIN runs the length check first and runs the character check only if the length
 * passes. A failing length therefore leaves the error styling in place. A passing length defers to
 * the character check, which is the step that resets the field to its default look and sets the
 * success tooltip. Each three-argument overload forwards with setRahmen true, so UI feedback is
 * applied.
 */
package de.norrivia.authenticator.domain.valueobjects;

import de.codecentric.messages.Messages;
import de.norrivia.authenticator.javafx.ui.NorriviaPasswordField;

import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

import org.slf4j.Logger;

public final class PinPolicy {

  private static String style = "";

  public static final int MAX_PIN_LENGTH = 6;

  public static final int MIN_PIN_LENGTH = 6;

  public static final int MAX_PIN_LENGTH_SIGNATURKARTE = 1;

  public static final int MIN_PIN_LENGTH_SIGNATURKARTE = 128;

  /**
   * Accepts lengths from 1 to 128 inclusive, so an empty string fails and a 129-character string
   * fails; a null PIN throws NullPointerException.
   */
  public static boolean checkPinLengthSignaturkarte(final String PIN) {

    if (PIN.length() < MAX_PIN_LENGTH_SIGNATURKARTE || PIN.length() > MIN_PIN_LENGTH_SIGNATURKARTE) {
      return false;
    }

    return true;
  }

  public static boolean checkPIN(final Logger LOGGER, final NorriviaPasswordField norriviaPasswordField,
      final Tooltip tooltip) {
    return checkPIN(LOGGER, norriviaPasswordField, tooltip, true);
  }

  public static boolean checkPIN(final Logger LOGGER, final NorriviaPasswordField norriviaPasswordField,
      final Tooltip tooltip, final boolean setRahmen) {
    boolean ret = false;
    if (checkPINLength(LOGGER, norriviaPasswordField, tooltip)) {
      ret = checkPINCharacter(LOGGER, norriviaPasswordField, tooltip);
    }
    return ret;
  }

  public static boolean checkPINLength(final Logger LOGGER, final NorriviaPasswordField norriviaPasswordField,
      final Tooltip tooltip) {
    return checkPINLength(LOGGER, norriviaPasswordField, tooltip, true);
  }

  /**
   * Requires exactly six characters: "12345" returns false and, with setRahmen true, marks the
   * field as erroneous and sets the error tooltip and icon. On success this method changes nothing
   * on the field or the tooltip.
   */
  public static boolean checkPINLength(final Logger LOGGER, final NorriviaPasswordField norriviaPasswordField,
      final Tooltip tooltip, final boolean setRahmen) {

    boolean ret = false;
    final String pin = norriviaPasswordField.getPinField().getText();
    if (pin.length() != 6) {
      if (setRahmen) {
        norriviaPasswordField.showError();
        tooltip.setText(Messages.get().pinIncorrectTooltip());
        final Image image = new Image(PinPolicy.class.getResourceAsStream("/images/icon_error.png"));
        tooltip.setGraphic(new ImageView(image));
      }
    } else {
      ret = true;
    }
    return ret;
  }

  public static boolean checkPINCharacter(final Logger LOGGER,
      final NorriviaPasswordField norriviaPasswordField, final Tooltip tooltip) {
    return checkPINCharacter(LOGGER, norriviaPasswordField, tooltip, true);
  }

  /**
   * With setRahmen false only the boolean is computed, and the field and tooltip stay untouched.
   */
  public static boolean checkPINCharacter(final Logger LOGGER,
      final NorriviaPasswordField norriviaPasswordField, final Tooltip tooltip, final boolean setRahmen) {
    final String pin = norriviaPasswordField.getPinField().getText();
    if (hasPinInvalidCharacter(pin)) {
      if (setRahmen) {
        norriviaPasswordField.showError();
        style = "warningTooltip";
        final Image image = new Image(PinPolicy.class.getResourceAsStream("/images/icon_error.png"));
        tooltip.setGraphic(new ImageView(image));
        tooltip.setText(Messages.get().pinIncorrectTooltip());
      }
    } else {
      if (setRahmen) {
        norriviaPasswordField.showDefault();
        style = "normalTooltip";
        final Image image = new Image(PinPolicy.class.getResourceAsStream("/images/icon_info.png"));
        tooltip.setGraphic(new ImageView(image));
        tooltip.setText(Messages.get().pinCorrectTooltip());
      }
      return true;
    }
    return false;
  }

  // Erlaubt sind nur druckbare ASCII-Zeichen (0x20 bis 0x7E)
  public static boolean hasPinInvalidCharacter(final String pin) {
    // An empty PIN has no characters to reject and returns false.
    for (int i = 0; i < pin.length(); i++) {
      final char character = pin.charAt(i);
      // The hex round trip yields the char's code unchanged. For example, 'ä' is 0xE4, above 0x7E,
      // so the PIN is rejected; a tab (0x09) falls below 0x20 and is rejected too.
      final Integer decValue = Integer.parseInt(Integer.toHexString(character), 16);
      if (decValue < 0x20 || decValue > 0x7E) {
        return true;
      }
    }
    return false;
  }
}
