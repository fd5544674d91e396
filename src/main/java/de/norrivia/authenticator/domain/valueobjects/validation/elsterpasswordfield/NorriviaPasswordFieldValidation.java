package de.norrivia.authenticator.domain.valueobjects.validation.elsterpasswordfield;

import de.norrivia.authenticator.domain.valueobjects.validation.InputValidation;
import de.norrivia.authenticator.domain.valueobjects.validation.ValidationManager;
import de.norrivia.authenticator.domain.valueobjects.validation.adapter.NorriviaPasswordFieldAdapter;
import de.norrivia.authenticator.domain.valueobjects.validation.adapter.UiElementAdapter;
import de.norrivia.authenticator.javafx.ui.NorriviaPasswordField;

import java.util.function.Supplier;

/**
 * Eine {@link NorriviaPasswordFieldValidation} ist das anzuzeigende UI-Element des Subjects im
 * {@link ValidationManager}. Das Basisinterface muss so erweitert werden, da wir genau mit einer
 * fokquellen Klasse im {@link ValidationManager} umgehen.
 */
public abstract class NorriviaPasswordFieldValidation extends InputValidation<NorriviaPasswordField> {

  /**
   * Constructor
   *
   * @param norriviaPasswordField der zu pruefende PasswordField
   * @param defaultMessage die anzuzeigende Fehlemeldung bei nicht erfuellter Validierung
   */
  protected NorriviaPasswordFieldValidation(Supplier<NorriviaPasswordField> norriviaPasswordField,
      String defaultMessage) {
    super(norriviaPasswordField, defaultMessage);
  }

  /**
   * Diese Methode bindet die Validierung an das von {@link InputValidation}
   * verwaltete UI-Element {@link #getUiElement()}.
   *
   * @param validationManager der {@link ValidationManager}
   */
  @Override
  public void setValidationManager(ValidationManager validationManager) {
    // The manager is set before the listeners are registered, since both listeners call
    // validateManager.
    super.setValidationManager(validationManager);

    // Revalidates on every text change in the PIN field and on every focus gain or loss. Each call
    // of this method adds another pair of listeners, so it should run once per instance.
    getUiElement().getPinField().textProperty()
        .addListener((observable, oldText, newText) -> validateManager());
    getUiElement().addFocusListener(
        (observable, wasFocused, isFocused) -> validateManager());
  }

  @Override
  protected UiElementAdapter getUiElementAdapter_internal() {
    // A new adapter is built on every call.
    return new NorriviaPasswordFieldAdapter(getUiElement());
  }
}
