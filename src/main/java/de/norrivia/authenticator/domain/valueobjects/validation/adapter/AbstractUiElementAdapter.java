package de.norrivia.authenticator.domain.valueobjects.validation.adapter;

import java.util.Objects;

/**
 * Abstrakte Implementierung des {@link UiElementAdapter}.
 * <p>
 * Die konkrte UI-Komponente wird im Konstruktor als Parameter uebergeben und mit
 * {@link Objects#requireNonNull(Object)} darauf geprueft, ob sie nicht null ist. Null-Werte werden
 * dann nicht zugelassen.
 *
 * @param <E> der Typ der anzuzeigenden UI-Komponente
 */
public abstract class AbstractUiElementAdapter<E> implements UiElementAdapter {
  /**
   * Die UI-Komponente, die der {@link UiElementAdapter} verwaltet
   */
  private final E uiElement;

  /**
   * Konstruktor
   *
   * @param uiElement Pflichtparameter
   */
  protected AbstractUiElementAdapter(E uiElement) {
    // Fails fast with a NullPointerException on construction, so getUiElement never returns null
    // for any subclass.
    this.uiElement = Objects.requireNonNull(uiElement);
  }

  /**
   * Liefert die UI-Komponente, die der {@link UiElementAdapter} verwaltet
   *
   * @return UI-Komponente {@link E}
   */
  protected E getUiElement() {
    return uiElement;
  }
}
