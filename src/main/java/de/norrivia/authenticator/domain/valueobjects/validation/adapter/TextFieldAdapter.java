package de.norrivia.authenticator.domain.valueobjects.validation.adapter;

import de.norrivia.authenticator.utils.ToolTipHelper;

import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;

/**
 * Basis-Implementierung des {@link UiElementAdapter} fuer {@link TextField}s.
 * <p>
 * Die anzuzeigende UI-Komponente wird im Konstruktor uebergeben. Im Konstruktor wird ein Tooltip
 * erzeugt, wenn dieser noch nicht gesetzt wurde. Weiter greift die Klasse noch die Identifikation
 * des normalen (OK) und fehlerhaften Stylings auf die verwaltete UI-Komponente zu der bei der
 * Erzeugung uebergeben wird.
 * <p>
 * Implementierung im Sinne des Adapter-Pattern - Objekt-Adapter.
 */
public class TextFieldAdapter extends AbstractUiElementAdapter<TextField> {
  // @formatter:off
  private static final String TEXTFIELD_FOCUSED_STYLE     = "-fx-border-width: 0px; -fx-text-box-border: #C8C8C8; "
                                                         + "-fx-focus-color: transparent; -fx-faint-focus-color: transparent; "
                                                         + "-fx-background-color: -fx-text-box-border, -fx-control-inner-background;";
  private static final String TEXTFIELD_ERROR_STYLE       = "-fx-border-color: #CF4821; -fx-border-width: 0 0 3 0; " 
                                                         + "-fx-border-insets: 0 0 -3 0;";
  // @formatter:on

  /**
   * Erzeugt Tooltip, wenn er noch nicht gesetzt wurde.
   *
   * @param uiElement Pflichtparamter
   */
  public TextFieldAdapter(TextField uiElement) {
    super(uiElement);

    // Guarantees that a tooltip exists. markAsError calls getTooltip().setStyle and relies on it
    // being non-null.
    if (uiElement.getTooltip() == null) {
      uiElement.setTooltip(new Tooltip());
    }
  }

  @Override
  public void markAsError() {
    getUiElement().setStyle(TEXTFIELD_ERROR_STYLE);
    // Clears any custom tooltip style, so the error tooltip appears in the default look.
    getUiElement().getTooltip().setStyle("");
  }

  @Override
  public boolean isError() {
    return TEXTFIELD_ERROR_STYLE.equals(getUiElement().getStyle());
  }

  @Override
  public void markAsOk() {
    // Replaces the error style entirely, so isError returns false afterwards.
    getUiElement().setStyle(TEXTFIELD_FOCUSED_STYLE);
  }

  @Override
  public void setToolTip(String toolTipText, ImageView imageView) {
    TextField textField = getUiElement();
    ToolTipHelper.setToolTip(textField, toolTipText, imageView);
  }

  @Override
  public boolean isFocused() {
    return getUiElement().isFocused();
  }
}
