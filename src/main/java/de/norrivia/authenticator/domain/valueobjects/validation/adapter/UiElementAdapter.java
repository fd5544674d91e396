package de.norrivia.authenticator.domain.valueobjects.validation.adapter;

import javafx.scene.image.ImageView;

/**
 * Definiert die Anbindung an das Basis-UI-Element tiefer liegende Logik interagiert oder sonstige
 * Funktionalitaeten, die an einem Element vor- oder nachgezogen werden sollen.
 * <p>
 * Implementierung im Sinne des Adapter-Pattern - Interface.
 */
public interface UiElementAdapter {
  /**
   * Markiert {@code uiElement} nun als fehlerhaft. Dieses Verhalten ist testbar. Dazu wird dann die
   * Identifikation des fehlerhaften Stylings auf die UI-Komponente aufgegriffen.
   */
  void markAsError();

  /**
   * Methode checkt das StyleSheet der Komponente.
   * 
   * @return true = Wenn die Style-Klasse = TEXTFIELD_ERROR_STYLE ist.
   */
  boolean isError();

  /**
   * Markiert {@code uiElement} nun als i.O.
   */
  void markAsOk();

  /**
   * Fuegt ein Tooltip-Element zur Textfield-UI-Komponente hinzu.
   * <p>
   * Es kann eine Nachricht ( {@code message} ) und ein {@link ImageView} uebergeben werden. Die
   * Bedeutung dieser Parametern ist implementierungsabhaengig. {@code message} kann z.B. fuer einen
   * validativen Text und {@code imageView} fuer ein randseitig angezeigtes Icon stehen, muss aber
   * nicht.
   *
   * @param message die anzuzeigende Nachricht
   * @param imageView ein optionales Icon
   */
  void setToolTip(String message, ImageView imageView);

  /**
   * Prueft ob das Textfield fokussiert ist.
   * 
   * @return <i>true</i>, wenn das Textfield fokussiert ist, sonst <i>false</i>
   */
  boolean isFocused();
}
