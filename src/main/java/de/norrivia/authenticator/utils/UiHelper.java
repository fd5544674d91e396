/*
 * Collects JavaFX and Swing UI helpers: list cell factories, a look-only disable, checks for
 * whether a Labeled's rendered text is cut with an ellipsis, a visibility test that walks up the
 * parent chain, and a Swing pick-one dialog. The abbreviation checks find the skin's Text node
 * through getText, polling via ThreadHelper.waitFor for up to three seconds. They then compare its
 * string with the label's own text through isInSync before judging the ellipsis.
 * addAbbreviationListener picks one of two paths: a LabelSkin path that watches the Text child, or
 * a layout-bounds path based on CSS lookup. The one static eventFilter is shared by every control
 * that fakeDisable touches.
 */
package de.norrivia.authenticator.utils;

import de.norrivia.authenticator.helper.PropertyHelper;
import de.norrivia.authenticator.javafx.ui.NorriviaPasswordField;
import de.norrivia.authenticator.util.ThreadHelper;
import de.norrivia.authenticator.util.ThrowingSupplier;

import java.awt.Component;
import java.awt.Dimension;
import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Optional;
import java.util.Vector;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;
import java.util.function.Function;

import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ListChangeListener;
import javafx.css.PseudoClass;
import javafx.event.EventHandler;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Control;
import javafx.scene.control.Labeled;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.skin.LabelSkin;
import javafx.scene.input.InputEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.StackPane;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.util.Callback;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UiHelper {

	private static final Logger log = LoggerFactory.getLogger(UiHelper.class);

	/**
	 * fakeDisable adds and removes this exact instance, and removeEventFilter only matches a
	 * handler that is the same object, so it must stay one shared static value.
	 */
	private static final EventHandler<InputEvent> eventFilter = (event) -> {
		// consume all inputs
		event.consume();
	};

	/**
	 * Each cell shows renderer's string for its item; renderer is only ever called with non-null
	 * items.
	 */
	public static <E> Callback<ListView<E>, ListCell<E>> createCellFactory(Function<E, String> renderer) {
		Callback<ListView<E>, ListCell<E>> cellFactory = new Callback<>() {

			@Override
			public ListCell<E> call(ListView<E> listView) {
				return new ListCell<>() {
					@Override
					protected void updateItem(E item, boolean empty) {
						super.updateItem(item, empty);
						// Cells are reused, so a null item, as in empty rows, must clear the text
						// or the cell would keep showing a previous item's label.
						if (item != null) {
							setText(renderer.apply(item));
						} else {
							setText("");
						}
					}
				};
			}
		};
		return cellFactory;
	}

	/**
	 * Only the :disabled pseudo-class is toggled, so the control looks disabled while its disable
	 * property stays unchanged. Mouse enter, press, click and release are swallowed in the filter
	 * phase before the control sees them; keyboard input is not filtered.
	 */
	public static void fakeDisable(Control control, boolean disabled) {
		PseudoClass disabledClass = PseudoClass.getPseudoClass("disabled");
		control.pseudoClassStateChanged(disabledClass, disabled);
		if (disabled) {
			control.addEventFilter(MouseEvent.MOUSE_ENTERED, eventFilter);
			control.addEventFilter(MouseEvent.MOUSE_PRESSED, eventFilter);
			control.addEventFilter(MouseEvent.MOUSE_CLICKED, eventFilter);
			control.addEventFilter(MouseEvent.MOUSE_RELEASED, eventFilter);

		} else {
			control.removeEventFilter(MouseEvent.MOUSE_ENTERED, eventFilter);
			control.removeEventFilter(MouseEvent.MOUSE_PRESSED, eventFilter);
			control.removeEventFilter(MouseEvent.MOUSE_CLICKED, eventFilter);
			control.removeEventFilter(MouseEvent.MOUSE_RELEASED, eventFilter);
		}

	}

	/**
	 * A label that is not visible in the hierarchy counts as not in sync, so isAbbreviated reports
	 * it as unknown. If the Text node does not show up within the wait, the TimeoutException is
	 * rethrown wrapped in a RuntimeException.
	 */
	private static boolean isInSync(Labeled labeled) {
		if (isVisibleInHierarcy(labeled)) {

			try {
				ThreadHelper.waitFor(() -> getText(labeled).isPresent(), Duration.of(3, ChronoUnit.SECONDS));
				Text text = getText(labeled).get();
				return isInSync(labeled, text);
			} catch (TimeoutException e) {
				throw new RuntimeException(e);
			}
		} else {
			return false;
		}
	}

	/**
	 * A null label text is treated as "". Example: label "Authenticator", ellipsis "...", rendered
	 * "Authen..." gives prefix "Authen", which starts the expected text, so the result is true.
	 * Rendered "Other" has no dots and is not equal, so the result is false.
	 */
	private static boolean isInSync(Labeled labeled, Text text) {
		// backup what is desired from the application
		String expectedString = org.apache.commons.lang3.StringUtils.defaultString(labeled.getText());

		StringProperty textProperty = text.textProperty();

		// and see what is actually rendered
		String DOTS = labeled.getEllipsisString();
		if (textProperty != null) {
			String actualString = textProperty.get();
			boolean isDotted = actualString.endsWith(DOTS);
			if (isDotted) {
				String preDotted = org.apache.commons.lang3.StringUtils.removeEnd(actualString, DOTS);

				return expectedString.startsWith(preDotted);
			}

			else {
				return org.apache.commons.lang3.StringUtils.equals(actualString, expectedString);
			}
		} else {
			return false;
		}
	}

	/**
	 * The result is empty while the rendered text has not caught up with the label text, or when
	 * no Text node is found. It is true only when the rendered string ends with the ellipsis, its
	 * prefix starts the label text, and it differs from the full text. Example: a label whose own
	 * text is "Ok..." and renders as "Ok..." is equal, so the result is false.
	 */
	public static Optional<Boolean> isAbbreviated(final Labeled labeled) {
		if (labeled == null || org.apache.commons.lang3.StringUtils.isEmpty(labeled.getText())) {
			// empty? no trimm-dots ...
			return Optional.of(false);
		}

		if (!isInSync(labeled)) {
			// rendered text does not match the label text yet, the result is unknown
			return Optional.empty();
		}

		// backup what is desired from the application
		String expectedString = org.apache.commons.lang3.StringUtils.defaultString(labeled.getText());

		StringProperty text = getTextContentProperty(labeled);
		if (text == null) {
			// we can't know
			return Optional.empty();
		}
		// and see what is actually rendered
		String actualString = text.get();
		String DOTS = labeled.getEllipsisString();
		boolean isDotted = actualString.endsWith(DOTS);
		if (isDotted) {
			String preDotted = org.apache.commons.lang3.StringUtils.removeEnd(actualString, DOTS);

			boolean preDottedMatches = expectedString.startsWith(preDotted);

			boolean notEqual = false;
			if (!org.apache.commons.lang3.StringUtils.equals(actualString, expectedString)) {
				notEqual = true;
			}

			boolean abbreviated = preDottedMatches && notEqual;

			return Optional.of(abbreviated);
		} else {
			return Optional.of(Boolean.FALSE);
		}
	}

	/**
	 * Identifiziert ob ein Control ellipsed gerendert wird.
	 */
	public static boolean isEllipsedViaLookup(Labeled label) {
		// Unlike isAbbreviated, any difference between rendered and label text counts as ellipsed,
		// including a skin that has not yet picked up a new text.
		if (label == null || label.getText() == null) {
			return false;
		}

		Text txt = (Text) (Object) label.lookup(".text");

		if (txt == null) {
			return false;
		} else {
			return !txt.getText().equals(label.getText());
		}
	}

	/**
	 * Same rules as the one-argument variant, but the Text node is passed in, so there is no
	 * waiting. An empty rendered string is reported as not abbreviated.
	 */
	public static Optional<Boolean> isAbbreviated(final Labeled labeled, final Text text) {
		if (text == null || org.apache.commons.lang3.StringUtils.isEmpty(text.getText())) {
			// empty? no trimm-dots ...
			return Optional.of(false);
		}

		if (!isInSync(labeled, text)) {
			// rendered text does not match the label text yet, the result is unknown
			return Optional.empty();
		}

		// backup what is desired from the application
		String expectedString = org.apache.commons.lang3.StringUtils.defaultString(labeled.getText());

		StringProperty textContentProperty = text.textProperty();

		// and see what is actually rendered
		String actualString = textContentProperty.get();
		String DOTS = labeled.getEllipsisString();
		boolean isDotted = actualString.endsWith(DOTS);
		if (isDotted) {
			String preDotted = org.apache.commons.lang3.StringUtils.removeEnd(actualString, DOTS);

			boolean preDottedMatches = expectedString.startsWith(preDotted);

			boolean notEqual = false;
			if (!org.apache.commons.lang3.StringUtils.equals(actualString, expectedString)) {
				notEqual = true;
			}

			boolean abbreviated = preDottedMatches && notEqual;

			return Optional.of(abbreviated);
		}

		else {
			return Optional.of(Boolean.FALSE);
		}
	}

	/**
	 * Checks layout position, not Node.isVisible. Inside a TabPane only the selected tab's content
	 * passes, and inside a StackPane only the last, topmost child passes. The walk then continues
	 * to the root, which passes only if its scene's window is showing.
	 */
	public static boolean isVisibleInHierarcy(Node node) {
		if (node == null) {
			return false;
		}

		// The root is reached when the parent is null or the node itself.
		if (node.getParent() == node || node.getParent() == null) {
			if (node.getScene() != null) {
				return node.getScene().getWindow().isShowing();
			} else {
				return false;
			}
		}

		// Children of a password field skip the container checks and take the field's own
		// visibility.
		if (node.getParent() instanceof NorriviaPasswordField) {
			return isVisibleInHierarcy(node.getParent());
		}

		// The tab content wrapper is recognised by its class simple name. Its parent is cast to
		// TabPane, and the walk resumes two levels up, skipping the wrapper.
		if ("TabContentRegion".equals(node.getParent().getClass().getSimpleName())) {
			// aktuell angezeigte Tabs ermitteln
			TabPane tabPane = (TabPane) (Object) node.getParent().getParent();
			Tab selectedItem = tabPane.getSelectionModel().selectedItemProperty().get();
			if (selectedItem.getContent() != node) {
				return false;
			} else {
				return isVisibleInHierarcy(node.getParent().getParent());
			}

		}

		if ((Object) node.getParent() instanceof TabPane) {
			TabPane tabPane = (TabPane) ((Object) node.getParent());
			Tab selectedItem = tabPane.getSelectionModel().selectedItemProperty().get();
			if (selectedItem.getContent() != node) {
				return false;
			}
		}
		if (node.getParent() instanceof StackPane) {
			// Prüfen, ob das aktuelle Node das oberste Node ist.
			// Wird überlagertes Node durch ein neues Node geändert, ist das alte Node
			// nicht mehr sichtbar.
			StackPane stackPane = (StackPane) node.getParent();
			// Example: with three children only index 2 passes. A node not found gives -1, which
			// also fails.
			final int index = stackPane.getChildrenUnmodifiable().indexOf(node);
			if (index != stackPane.getChildrenUnmodifiable().size() - 1) {
				return false;
			}
		}
		return isVisibleInHierarcy(node.getParent());

	}

	public static StringProperty getTextContentProperty(Labeled labeled) {
		return getText(labeled).map(Text::textProperty).orElse(null);
	}

	/**
	 * Tries ".text", then ".labeled-text", then ".text" again, and returns empty if none matches.
	 */
	public static Optional<Text> getText(Labeled labeled) {
		Node skinNode = labeled.lookup(".text");
		if (skinNode == null) {
			skinNode = labeled.lookup(".labeled-text");
		}
		if (skinNode == null) {

			skinNode = labeled.lookup(".text");
		}
		if (skinNode == null) {

			return Optional.empty();
		}
		return Optional.of((Text) (Object) skinNode);
	}

	/**
	 * Measures with a throwaway Text node's layout bounds, so no scene or rendering pass is
	 * needed.
	 */
	public static double getTextHeight(String text, Font font) {
		Text helper = new Text();
		helper.setFont(font);
		helper.setText(text);
		return helper.getLayoutBounds().getHeight();
	}

	/**
	 * @return simpleClasseName of the ui Objects from gui root
	 */
	public static String getUiPath(Node node) {
		// Recursion ends above the top node, so every path starts with "ROOT > ".
		if (node == null) {

			return "ROOT";
		}
		String result = node.getClass().getSimpleName();

		if (org.apache.commons.lang3.StringUtils.isNotBlank(node.getId())) {
			// For nodes with an id, the node's toString() and the quoted id are appended after the
			// simple name.
			result += node + "(\"" + node.getId() + "\")";
		}
		return getUiPath(node.getParent()) + " > " + result;
	}

	/**
	 * While polling, an exception from the provider counts as "not yet available". After the wait
	 * the provider is called once more, so it runs at least twice. A timeout or a failure in that
	 * final call ends in a RuntimeException.
	 */
	public static <E> void whenAvailable(ThrowingSupplier<E, Exception> objectProvider, Consumer<E> runnable) {
		try {
			ThreadHelper.waitFor(() -> {
				try {
					return objectProvider.get() != null;
				} catch (Exception e) {
					return false;
				}
			}, Duration.of(3, ChronoUnit.SECONDS));

			runnable.accept(objectProvider.get());
		} catch (Exception e) {
			throw new RuntimeException("Objekt-Ermittlung fehlgeschlagen", e);
		}
	}

	public static void addAbbreviationListener(Labeled labeled, ChangeListener<Boolean> abbreviationListener) {
		// A skin that is not a LabelSkin uses the lookup-based path. With no skin yet, a listener
		// waits for a LabelSkin to arrive; it is never removed, so each later LabelSkin gets
		// another attachment.
		if (labeled.getSkin() != null && !(labeled.getSkin() instanceof LabelSkin)) {
			applyEllipseListenerToText(labeled, abbreviationListener);
			return;
		}
		LabelSkin labelSkin = (LabelSkin) labeled.getSkin();

		if (labelSkin != null) {
			applyListenerToLabelSkin(labelSkin, abbreviationListener);
		} else {
			labeled.skinProperty().addListener((observable, oldValue, newSkin) -> {
				if (newSkin instanceof LabelSkin) {
					applyListenerToLabelSkin((LabelSkin) newSkin, abbreviationListener);
				}
			});
		}
	}

	private static void applyListenerToLabelSkin(LabelSkin newSkin,
			ChangeListener<Boolean> abbreviationListener) {
		if (newSkin != null) {
			// If a Text child already exists, the listener is attached now. Otherwise the children
			// list is watched, and only the first sub-change of each notification is checked
			// through the single next() call.
			newSkin.getChildren().stream().filter(Text.class::isInstance).map(Text.class::cast).findFirst()
					.ifPresentOrElse(text -> applyListenerToText(newSkin, text, abbreviationListener), () -> {
						newSkin.getChildren().addListener((ListChangeListener<Node>) change -> {
							change.next();
							if (change.wasAdded()) {
								newSkin.getChildren().stream().filter(Text.class::isInstance).map(Text.class::cast)
										.findFirst().ifPresent(text -> {
											applyListenerToText(newSkin, text, abbreviationListener);
										});
							}
						});

					});
		}

	}

	private static void applyListenerToText(LabelSkin newSkin, Text text,
			ChangeListener<Boolean> abbreviationListener) {
		StringProperty textProperty = text.textProperty();
		// Each rendered text change re-evaluates abbreviation. The caller's listener gets null for
		// the observable and old value, so only the new value carries meaning; unknown results are
		// not forwarded.
		textProperty.addListener((observable, oldText, newText) -> {
			isAbbreviated(newSkin.getSkinnable(), text)
					.ifPresent(value -> abbreviationListener.changed(null, null, value));
		});
		// An initial evaluation so the caller learns the current state without waiting for a text
		// change.
		isAbbreviated(newSkin.getSkinnable(), text).ifPresent(value -> abbreviationListener.changed(null, null, value));
	}

	public static void applyEllipseListenerToText(Labeled labeled, ChangeListener<Boolean> abbreviationListener) {

		// Layout-bounds changes are used only until the skin's Text node can be looked up. The
		// listener then removes itself, so the text listener is attached once.
		ChangeListener<Bounds> boundsChangeListener = new ChangeListener<Bounds>() {
			@Override
			public void changed(ObservableValue<? extends Bounds> observable, Bounds oldBounds, Bounds newBounds) {
				Text txt = (Text) (Object) labeled.lookup(".text");

				if (txt != null) {
					labeled.layoutBoundsProperty().removeListener(this);

					StringProperty textProperty = txt.textProperty();
					PropertyHelper.addListenerAndUpdate(textProperty, (observableValue, oldText,
							newText) -> abbreviationListener.changed(null, null, isEllipsedViaLookup(labeled)));
				}

			}
		};

		PropertyHelper.addListenerAndUpdate(labeled.layoutBoundsProperty(), boundsChangeListener);
	}

	/**
	 * Unlike isInSync, a timeout here yields null instead of an exception.
	 */
	public static String getVisibleText(Labeled labeled) {
		try {
			ThreadHelper.waitFor(() -> getText(labeled).isPresent(), Duration.of(3, ChronoUnit.SECONDS));
			return getTextContentProperty(labeled).get();
		} catch (TimeoutException e) {
			return null;
		}
	}

	public static void restoreDefaultAndCancelButton(Parent parent) {
		if (parent != null) {
			List<Button> alleButton = parent.lookupAll(".button").stream().filter(Button.class::isInstance)
					.map(Button.class::cast).toList();

			// Setting each flag off and back on fires its property change again, so code reacting
			// to it runs again for the button's current scene.
			alleButton.stream().filter(Button::isDefaultButton).forEach((button) -> {
				button.setDefaultButton(false);
				button.setDefaultButton(true);
			});
			alleButton.stream().filter(Button::isCancelButton).forEach((button) -> {
				button.setCancelButton(false);
				button.setCancelButton(true);
			});

		}
	}

	/**
	 * Shows a modal Swing dialog and blocks until it closes. It returns null on cancel, close, or
	 * OK with nothing selected. The values are copied into a Vector for the JList.
	 */
	public static <E> E selectElement(String message, List<E> allValidValues, Function<E, String> renderer) {
		// Create custom list cell renderer
		ListCellRenderer<E> listCellRenderer = new CustomListCellRenderer<>(renderer);

		// Create a JList with the provided values and set the custom cell renderer
		JList<E> list = new JList<>(new Vector<>(allValidValues));
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		list.setCellRenderer(listCellRenderer);

		// Create a JScrollPane to hold the JList
		JScrollPane scrollPane = new JScrollPane(list);
		scrollPane.setPreferredSize(new Dimension(400, 200));

		// Display the dialog box with the list interface
		int result = JOptionPane.showConfirmDialog(null, scrollPane, message, JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.QUESTION_MESSAGE);

		// Check the result and return the selected element
		if (result == JOptionPane.OK_OPTION && !list.isSelectionEmpty()) {
			return list.getSelectedValue();
		}

		return null;
	}

	// Custom list cell renderer to display strings using a provided Function<T,
	// String>
	static class CustomListCellRenderer<T> extends JLabel implements ListCellRenderer<T> {

		private final Function<T, String> textFunction;

		public CustomListCellRenderer(Function<T, String> textFunction) {
			this.textFunction = textFunction;
		}

		@Override
		public Component getListCellRendererComponent(JList<? extends T> list, T value, int index, boolean isSelected,
				boolean cellHasFocus) {
			// One JLabel is reused for every cell, so text and colours must be set on every call;
			// setOpaque(true) is required for the background colour to paint.
			setText(textFunction.apply(value));
			if (isSelected) {
				setBackground(list.getSelectionBackground());
				setForeground(list.getSelectionForeground());
			} else {
				setBackground(list.getBackground());
				setForeground(list.getForeground());
			}
			setOpaque(true);
			return this;
		}
	}

}
