/*
 * Adapts a NorriviaPasswordField to the UiElementAdapter contract used by the validations. Marking
 * an error or OK state is passed on to the field's own showError and showDefault, and tooltips go
 * to updateToolTip. Error detection and style naming instead read the inline style of the field's
 * background text field and compare it with the fixed style strings below. Focus is read from the
 * inner pin field.
 */
package de.norrivia.authenticator.domain.valueobjects.validation.adapter;

import de.norrivia.authenticator.javafx.ui.NorriviaPasswordField;

import javafx.scene.image.ImageView;

public class NorriviaPasswordFieldAdapter extends AbstractUiElementAdapter<NorriviaPasswordField> {
  private static final String TEXTFIELD_FOCUSED_STYLE =
      "-fx-border-width: 0px; -fx-text-box-border: #C8C8C8; -fx-focus-color: transparent; -fx-faint-focus-color: transparent; -fx-background-color: -fx-text-box-border, -fx-control-inner-background;";
  private static final String PINFIELD_STYLE =
      "-fx-border-width: 0; -fx-text-box-border: transparent; -fx-focus-color: transparent; -fx-faint-focus-color: transparent; -fx-background-color: -fx-text-box-border, -fx-control-inner-background;";
  private static final String STACK_PANE_DEFAULT_STYLE =
      "-fx-border-color: transparent; -fx-border-width: 0 0 3 0; -fx-border-insets: 0 0 -3 0;";
  /**
   * The error state is recognized only by exact string equality with this value, so any other
   * style on the background text field counts as not in error.
   */
  private static final String TEXTFIELD_ERROR_STYLE =
      "-fx-border-color: #CF4821; -fx-border-width: 0 0 3 0; -fx-border-insets: 0 0 -3 0;";

  /**
   * Constructor.
   *
   * @param uiElement an {@link NorriviaPasswordField} to be validated
   */
  public NorriviaPasswordFieldAdapter(NorriviaPasswordField uiElement) {
    super(uiElement);
  }

  @Override
  public void markAsError() {
    getUiElement().showError();
  }

  @Override
  public void markAsOk() {
    getUiElement().showDefault();
  }

  @Override
  public boolean isError() {
    return (TEXTFIELD_ERROR_STYLE).equals(getUiElement().getBackgroundTextField().getStyle());
  }

  /**
   * Liefert den Namen des aktuell gesetzten Styles.
   *
   * @return {@link String} name of style.
   */
  public String getStyleSheetName() {
    // Maps the background text field's current inline style back to the name of the matching
    // constant, or returns null when the style equals none of the four.
    String s = getUiElement().getBackgroundTextField().getStyle();
    switch (s) {
      case TEXTFIELD_FOCUSED_STYLE: {
        return "TEXTFIELD_FOCUSED_STYLE";
      }
      case PINFIELD_STYLE: {
        return "PINFIELD_STYLE";
      }
      case TEXTFIELD_ERROR_STYLE: {
        return "TEXTFIELD_ERROR_STYLE";
      }
      case STACK_PANE_DEFAULT_STYLE: {
        return "STACK_PANE_DEFAULT_STYLE";
      }
      default:
        return null;
    }
  }

  @Override
  public void setToolTip(String message, ImageView image) {
    getUiElement().updateToolTip(message, image);
  }

  @Override
  public boolean isFocused() {
    // Only the inner pin field is asked, so focus held by the background text field alone reports
    // false.
    return getUiElement().getPinField().isFocused();
  }
}
