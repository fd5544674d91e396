package de.norrivia.authenticator.domain.valueobjects.validation;

import de.norrivia.authenticator.domain.valueobjects.validation.adapter.UiElementAdapter;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Objekt zum Vorhalten von Validierungsproblemen bei konkreten Eingaben (UiElements)
 * Die Abfrage der Status ist dynamisch über den FokusStatus des jeweiligen UiElements
 **/

public abstract class InputValidation<UiElement> extends Validation {

  /**
   * Called on every access, so the element can change between calls.
   */
  private final Supplier<UiElement> uiElementSupplier;
  private final String defaultMessage;

  // Adapter werden je UiElement einmalig erzeugt und gecached
  private static final Map<Object, UiElementAdapter> adapterMap = new HashMap<>();

  protected InputValidation(final Supplier<UiElement> uiElementSupplier, final String defaultMessage) {
    this.uiElementSupplier = uiElementSupplier;
    this.defaultMessage = defaultMessage;
  }

  protected String getDefaultMessage() {
    return this.defaultMessage;
  }

  public UiElement getUiElement() {
    return this.uiElementSupplier.get();
  }

  // --> liefert den Adapter, der den Fokusstatus des aktuellen UiElements beobachtet
  protected UiElementAdapter getUiElementAdapter() {
    // Created only on first use, so the subclass hook runs once per element.
    if (!adapterMap.containsKey(getUiElement())) {
      adapterMap.put(getUiElement(), getUiElementAdapter_internal());
    }
    return adapterMap.get(getUiElement());
  }

  protected abstract UiElementAdapter getUiElementAdapter_internal();

  @Override
  public String toString() {
    return super.toString() + ", uiElement: " + getUiElement();
  }

  /*
   * getDynamicValidationResultWarnError:
   *  solange UiElement im Fokus, Warnung, sonst Error. Message ist die Default-Message
   */
  protected final ValidationResult getDynamicValidationResultWarnError() {
    // The status depends on focus at call time; callers must validate again when focus changes to
    // update it.
    return ValidationResult.of(
        getUiElementAdapter().isFocused() ? ValidationStatus.BLOCKING_WARN : ValidationStatus.BLOCKING_ERROR,
        getDefaultMessage());
  }

  /*
   * getDynamicValidationResultTrivialError:
   *  solange UiElement im Fokus, trivialer Fehler, sonst Error. Message ist die Default-Message
   */
  protected final ValidationResult getDynamicValidationResultTrivialError() {
    return ValidationResult.of(getDynamicValidationStatusTrivialError(), getDefaultMessage());
  }

  /**
   * Focused gives BLOCKING_TRIVIAL, unfocused gives BLOCKING_ERROR.
   */
  protected ValidationStatus getDynamicValidationStatusTrivialError() {
    return getUiElementAdapter().isFocused() ? ValidationStatus.BLOCKING_TRIVIAL : ValidationStatus.BLOCKING_ERROR;
  }
}
