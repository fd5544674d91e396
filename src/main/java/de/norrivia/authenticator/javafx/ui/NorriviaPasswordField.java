/*
 * Builds a password input from an FXML layout that stacks a masked field, a plain text field
 * mirroring its text, and a background text field that carries the border styling, plus an icon
 * that toggles between masked and plain view. The constructor loads the layout with this pane as
 * both root and controller, so the @FXML fields are injected before tooltips, bindings and
 * listeners are set up. The plain field takes its text, style and width from the masked field, so
 * the masked field is the one that gets edited and resized. A shared error flag, set by showError
 * and cleared by showDefault, decides which style the background field gets on each focus change.
 */
package de.norrivia.authenticator.javafx.ui;

import de.codecentric.messages.Messages;
import de.norrivia.authenticator.token.GdStarSignCryptoUsbToken;
import de.norrivia.authenticator.utils.ToolTipHelper;

import java.io.IOException;

import javafx.application.Platform;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NorriviaPasswordField extends StackPane {
	private static final String TEXTFIELD_FOCUSED_STYLE = "-fx-border-width: 0px; -fx-text-box-border: #C8C8C8; -fx-focus-color: transparent; -fx-faint-focus-color: transparent; -fx-background-color: -fx-text-box-border, -fx-control-inner-background;";
	private static final String TEXTFIELD_NOT_FOCUSED_STYLE = "-fx-border-width: 0px; -fx-text-box-border: #C8C8C8; -fx-focus-color: transparent; -fx-faint-focus-color: transparent; -fx-background-color: -fx-text-box-border, -fx-control-inner-background;";
	private static final String PINFIELD_STYLE = "-fx-border-width: 0; -fx-text-box-border: transparent; -fx-focus-color: transparent; -fx-faint-focus-color: transparent; -fx-background-color: -fx-text-box-border, -fx-control-inner-background;";
	private static final String STACK_PANE_DEFAULT_STYLE = "-fx-border-color: transparent; -fx-border-width: 0 0 3 0; -fx-border-insets: 0 0 -3 0;";
	private static final String TEXTFIELD_ERROR_STYLE = "-fx-border-color: #CF4821; -fx-border-width: 0 0 3 0; -fx-border-insets: 0 0 -3 0;";
	/**
	 * Caret index saved by pinView and reused by pinView2, so switching between masked and plain
	 * view keeps the caret in place.
	 */
	private int cursorPosition = 0;
	/**
	 * Read by the focus listener so that focus changes do not overwrite the error border.
	 */
	private boolean showsError = false;
	private StackPane stackPane;

	@FXML
	private TextField backgroundTextField;
	@FXML
	private PasswordField pinField;
	@FXML
	private TextField textField;
	@FXML
	private HBox hBox;
	@FXML
	private ImageView capsLock;
	@FXML
	private ImageView pinViewImage;

	private static final Logger log = LoggerFactory.getLogger(NorriviaPasswordField.class);

	/**
	 * The two icon images swapped by pinView and pinView2, loaded through another class's resource
	 * lookup.
	 */
	private Image visible = new Image(GdStarSignCryptoUsbToken.class.getResourceAsStream("/images/auge_geöffnet.png"));
	private Image invisible = new Image(GdStarSignCryptoUsbToken.class.getResourceAsStream("/images/auge_geschlossen.png"));

	public NorriviaPasswordField() {
		final FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/fxml/norriviaPasswordField.fxml"));
		// Making this pane both root and controller lets load() fill the @FXML fields, which every
		// following constructor step relies on.
		fxmlLoader.setRoot(this);
		fxmlLoader.setController(this);

		try {
			fxmlLoader.load();
		} catch (IOException exception) {
			// The IOException is wrapped unchecked so the constructor needs no throws clause, and
			// a layout that fails to load stops construction.
			throw new RuntimeException(exception);
		}

		stackPane = this;

		createTooltip();

		// Both dimensions follow the preferred height, so the toggle icon stays square and scales
		// with the component.
		getPinViewImage().fitHeightProperty().bind(prefHeightProperty());
		getPinViewImage().fitWidthProperty().bind(prefHeightProperty());

		setTextFieldProperties();
		addListeners();
	}

	private void createTooltip() {
		Tooltip tCapsLock = new Tooltip(Messages.get().tooltipCapsLock());
		Tooltip.install(capsLock, tCapsLock);

		Tooltip tPinView = new Tooltip(Messages.get().tooltipViewPin());
		Tooltip.install(pinViewImage, tPinView);
	}

	private void setTextFieldProperties() {
		pinField.setStyle(PINFIELD_STYLE);
		// These are one-way bindings with the pin field as source, so style, width and text flow
		// from pinField to textField and never back.
		textField.styleProperty().bind(pinField.styleProperty());
		textField.minWidthProperty().bind(pinField.minWidthProperty());
		textField.maxWidthProperty().bind(pinField.maxWidthProperty());
		textField.textProperty().bind(pinField.textProperty());

		getPinField().onKeyReleasedProperty().bind(onKeyPressedProperty());
		// A property holds one binding at a time, so after this line the pin field's key-released
		// handler follows this pane's onKeyReleased handler.
		getPinField().onKeyReleasedProperty().bind(onKeyReleasedProperty());

		// BIND DISABLE PROPERTY
		getPinField().disableProperty().bind(disableProperty());
		// Disabling this pane disables every inner control and the caps-lock icon with it.
		getTextField().disableProperty().bind(disableProperty());
		getBackgroundTextField().disableProperty().bind(disableProperty());
		capsLock.disableProperty().bind(disableProperty());
	}

	@Override
	public void requestFocus() {
		// Focus is delegated so that focusing the component lands on the editable masked field.
		pinField.requestFocus();
	}

	private void addListeners() {
		pinField.focusedProperty().addListener((observable, wasFocused, isFocused) -> {
			if (showsError) {
				if (isFocused) {
					backgroundTextField.setStyle(TEXTFIELD_ERROR_STYLE);
				} else {
					backgroundTextField.setStyle(TEXTFIELD_ERROR_STYLE);
				}
			} else {
				if (isFocused) {
					backgroundTextField.setStyle(TEXTFIELD_FOCUSED_STYLE);
				} else {
					backgroundTextField.setStyle(TEXTFIELD_NOT_FOCUSED_STYLE);
				}
			}
		});
		hBox.widthProperty().addListener((observable, oldWidth, newWidth) -> {
			double width = getPrefWidth() - newWidth.doubleValue();
			// The caret is read now, because the deferred focus changes and resize below can move
			// it.
			int caretPosition = pinField.getCaretPosition();
			javafx.application.Platform.runLater(() -> {
				Node node = null;
				if (getScene() != null) {
					node = getScene().getFocusOwner();
				}
				if (node != null && node.equals(pinField)) {
					// move the focus away from the pin field while it is resized
					pinViewImage.requestFocus();
				}
				// Min and max are set to the same value to pin the field to the space the HBox
				// leaves. For example, a preferred width of 300 and an HBox width of 60 give a pin
				// field width of 240.
				pinField.setMinWidth(width);
				pinField.setMaxWidth(width);

				// give the focus back to its previous owner
				if (node != null) {
					node.requestFocus();
				}

				// Restore the caret position after the resize.
				Platform.runLater(() -> pinField.positionCaret(caretPosition));
			});
		});
	}

	@FXML
	public void focusPinFieldKey(KeyEvent keyEvent) {
		pinField.requestFocus();
	}

	@FXML
	public void hBoxClick(MouseEvent mouseEvent) {
		pinField.requestFocus();
	}

	@FXML
	public void clickCapsLock(MouseEvent mouseEvent) {
		pinField.requestFocus();
	}

	@FXML
	public void pinView(MouseEvent mouseEvent) {
		// The caret is saved before the swap so the plain field can open at the same position.
		cursorPosition = pinField.getCaretPosition();
		pinField.setVisible(false);
		textField.setVisible(true);

		// Two separate runLater calls run in order, so the plain field has focus before the caret
		// is placed, and focusing it cannot move the caret afterwards.
		Platform.runLater(() -> {
			textField.requestFocus();
		});
		Platform.runLater(() -> {
			textField.positionCaret(cursorPosition);
		});

		pinViewImage.setImage(visible);
	}

	@FXML
	public void pinView2(MouseEvent mouseEvent) {

		// The caret saved by pinView is restored; edits made in plain view are not counted,
		// because its text mirrors the pin field.
		textField.setVisible(false);
		pinField.setVisible(true);
		pinField.requestFocus();
		pinField.positionCaret(cursorPosition);

		pinViewImage.setImage(invisible);
	}

	/**
	 * Setting the flag keeps later focus changes on the error style until showDefault clears it.
	 */
	public void showError() {
		backgroundTextField.setStyle(TEXTFIELD_ERROR_STYLE);
		showsError = true;
	}

	public void showDefault() {
		backgroundTextField.setStyle(TEXTFIELD_NOT_FOCUSED_STYLE);
		// The outer pane's border is reset here as well, while showError only styles the
		// background field.
		stackPane.setStyle(STACK_PANE_DEFAULT_STYLE);
		showsError = false;
	}

	public void showDefaultNotFocused() {
		backgroundTextField.setStyle(TEXTFIELD_NOT_FOCUSED_STYLE);
		stackPane.setStyle(STACK_PANE_DEFAULT_STYLE);
		showsError = false;
	}

	public StackPane getStackPane() {
		return stackPane;
	}

	public PasswordField getPinField() {
		return pinField;
	}

	public TextField getTextField() {
		return textField;
	}

	public ImageView getCapsLock() {
		return capsLock;
	}

	public ImageView getPinViewImage() {
		return pinViewImage;
	}

	public Tooltip getNewPwTooltip() {
		// This returns whatever tooltip the pin field currently holds, for example one set by
		// updateToolTip.
		return getPinField().getTooltip();
	}

	public void updateToolTip(String text, Node icon) {
		ToolTipHelper.setToolTip(getPinField(), text, icon);
	}

	public TextField getBackgroundTextField() {
		return backgroundTextField;
	}

	public void addFocusListener(ChangeListener<Boolean> focusListener) {
		// The listener is attached to the masked field, so focus on the plain field or the icons
		// does not trigger it.
		getPinField().focusedProperty().addListener(focusListener);
	}

	public boolean isPinFieldFocused() {
		return pinField.isFocused();
	}

	public void clear() {
		getTextField().clear();
		getPinField().clear();
	}

	public final StringProperty promptTextProperty() {
		// The prompt text is delegated to the masked field, so setting it on this component shows
		// it inside the field.
		return getPinField().promptTextProperty();
	}

	public final String getPromptText() {
		return promptTextProperty().get();
	}

	public final void setPromptText(String value) {
		promptTextProperty().set(value);
	}
}
