/*
 * Builds a status area from StatusLabel.fxml with a label for a message and a hyperlink that opens
 * the full message. setMessage chooses the label text, the tooltip and the style from the
 * message's type and title, and the text itself is applied later on the FX thread. A listener on
 * the label's ellipsis state, together with updateLinkVisibility, shows the hyperlink when the
 * text is cut off or the message asks for a link, and it moves the label's bottom anchor to make
 * room. Heights set through setMinSize and setPrefSize are kept and override the heights computed
 * from the children.
 */
package de.norrivia.authenticator.javafx.ui;

import de.codecentric.messages.LocaleContextHolderDummy;
import de.codecentric.messages.Messages;
import de.norrivia.authenticator.javafx.controllers.AbstractScreen;
import de.norrivia.authenticator.javafx.controllers.Message;
import de.norrivia.authenticator.javafx.controllers.MessageType;
import de.norrivia.authenticator.javafx.controllers.ScreenHelper;
import de.norrivia.authenticator.ui.ButtonAction;
import de.norrivia.authenticator.util.ThreadHelper;
import de.norrivia.authenticator.utils.ToolTipHelper;
import de.norrivia.authenticator.utils.UiHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Optional;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.AnchorPane;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A status label showing a short description about the current
 * scenario that is processed
 * <p>
 */
public class StatusLabel extends AnchorPane {

  /**
   * Decides whether the label text is cut off. It is public and static, so one replacement applies
   * to updateLinkVisibility in every instance. The ellipsis listener and computeMinHeight call
   * UiHelper directly and do not use it.
   */
  public static Function<Labeled, Optional<Boolean>> abbreviationChecker = UiHelper::isAbbreviated;
  private static final Logger LOGGER = LoggerFactory.getLogger(StatusLabel.class);
  /**
   * Loaded once at class initialization and passed to every FXMLLoader, so the FXML's text keys
   * resolve from this bundle.
   */
  private static final ResourceBundle resourceBundle = loadResourceBundle();

  @FXML
  private Label label;

  @FXML
  private Hyperlink showFullMessage;

  private Message message;

  /**
   * -1 marks a height as not set. It is also the value of Region.USE_COMPUTED_SIZE, so passing -1
   * to setMinSize or setPrefSize goes back to the computed height.
   */
  private double minHeight = -1d;
  private double prefHeight = -1d;


  public StatusLabel() {
    getStyleClass().setAll("status_label");
    final FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/fxml/StatusLabel.fxml"),
        resourceBundle
    );
    // This object is both root and controller, so load() builds the children into this pane and
    // injects the label and showFullMessage fields. Everything below uses those fields and must
    // stay after load.
    fxmlLoader.setRoot(this);
    fxmlLoader.setController(this);

    try {
      fxmlLoader.load();
    } catch (IOException exception) {
      throw new RuntimeException(exception);
    }

    // shows the full message in an overlay, or runs the message's details action if one is set
    showFullMessage.setOnAction(event -> {
      if (getMessage().getDetailsAction() == null) {
        AbstractScreen.showMessageInOverlay(getMessage(),
                new ButtonAction(Messages.get().dialogButtonClose())
                        .setDefaultAction(true)
                        .setCancelAction(true));
      } else {
        ThreadHelper.run(getMessage().getDetailsAction());
      }
    });

    final AtomicBoolean applied = new AtomicBoolean(false);
    visibleProperty().addListener(
        (observableValue, oldValue, newValue) -> {
          if (newValue && !applied.get()) {
            applied.set(true);
          }
        });

    UiHelper.applyEllipseListenerToText(
        label,
        (observableValue, wasAbbreviated, isAbbreviated) -> {
          // message is checked for null here because the listener can fire before the first
          // setMessage call.
          if (isAbbreviated || (message != null && message.shouldShowLink())) {
            setHyperlinkVisible(true);
          } else {
            setHyperlinkVisible(false);
          }
          setNeedsLayout(true);
        }
    );
  }

  private static ResourceBundle loadResourceBundle() {
    // Sets the locale on the message holder as a side effect of class initialization, before any
    // StatusLabel exists.
    LocaleContextHolderDummy.setLocale(Locale.GERMAN);
    final InputStream inputStream;
    try {
      inputStream = StatusLabel.class.getResource("/bundles/text.properties").openStream();
      // Reading through a UTF-8 reader lets the properties file hold non-Latin-1 characters
      // directly.
      final InputStreamReader inputReader = new InputStreamReader(inputStream, StandardCharsets.UTF_8);
      return new PropertyResourceBundle(inputReader);
    } catch (IOException e) {
      throw new RuntimeException(e.getMessage(), e);
    }
  }

  @Override
  public void setMinSize(double minWidth, double minHeight) {
    super.setMinSize(minWidth, minHeight);
    this.minHeight = minHeight;
  }

  @Override
  public void setPrefSize(double prefWidth, double prefHeight) {
    super.setPrefSize(prefWidth, prefHeight);
    this.prefHeight = prefHeight;
  }

  @Override
  protected double computeMinHeight(double width) {
    // Without an explicit min height, the area needs the link's min height, plus the label's min
    // height when the text is cut off. For example, label 20 and link 18 give 38 when abbreviated
    // and 18 otherwise. An unknown abbreviation state counts as not abbreviated.
    if (minHeight == -1d) {
      boolean abbr = UiHelper.isAbbreviated(label).orElse(false);
      if (abbr) {
        return label.getMinHeight() + showFullMessage.getMinHeight();
      } else {
        return showFullMessage.getMinHeight();
      }
    } else {
      return minHeight;
    }
  }

  @Override
  protected double computePrefHeight(double width) {
    if (prefHeight == -1d) {
      // Pref height follows the label skin's node at the given width; with no node yet, 0 is
      // returned.
      Node skinNode = label.getSkin().getNode();
      return skinNode == null
          ? 0
          : skinNode.prefHeight(width);
    } else {
      return prefHeight;
    }
  }

  public Message getMessage() {
    return message;
  }

  /**
   * Shows or hides the hyperlink to the full message and moves the label's
   * bottom anchor to make room for it.
   */
  private void setHyperlinkVisible(boolean visible) {
    LOGGER.trace("HyperLink visible: {}", visible);
    showFullMessage.setManaged(visible);
    showFullMessage.setVisible(visible);
    // 24 px is reserved under the label while the link is shown; 0 gives the label the full
    // height.
    setBottomAnchor(label, visible ? 24.0 : 0.0);

    setNeedsLayout(true);
  }

  public void updateLinkVisibility() {
    // A message must be set first, because message is dereferenced without a null check. An
    // unknown abbreviation state counts as not abbreviated.
    setHyperlinkVisible(message.shouldShowLink() || abbreviationChecker.apply(label).orElse(false));
  }

  public Labeled getLabel() {
    return this.label;
  }

  /**
   * Shows the label and hides the hyperlink.
   */
  @Deprecated
  public void showFinishedIcon() {
    label.setVisible(true);
    setHyperlinkVisible(false);
  }

  /**
   * Set message
   */
  public void setMessage(Message message) {
    // A null message is replaced by an empty NONE message through a recursive call, so after any
    // setMessage call the message field is non-null.
    if (message == null) {
      setMessage(new Message().withMessageType(MessageType.NONE));
    } else {
      this.message = message;

      // A message with no type is styled as NONE.
      final MessageType messageType = Optional.of(message).map(Message::getMessageType)
          .orElse(MessageType.NONE);

      // With a title, the title is shown and the details go into the tooltip; without one, the
      // text is shown and the tooltip text is null.
      final String text = message.hasTitle() ? message.getTitle() : message.getText();
      final String toolTipText = message.hasTitle() ? message.getDetails() : null;
      ToolTipHelper.setToolTip(label, toolTipText);

      // Blank text always gets the default style whatever the type, so an ERROR message containing
      // only spaces is not shown in error style.
      if (messageType == MessageType.NONE || StringUtils.isBlank(text)) {
        ScreenHelper.setDefaulStyle(label);
      } else if (messageType == MessageType.INFORMATION) {
        ScreenHelper.setInfoStyle(label);
      } else if (messageType == MessageType.WARNING) {
        ScreenHelper.setWarningStyle(label);
      } else if (messageType == MessageType.ERROR) {
        ScreenHelper.setErrorStyle(label);
      } else if (messageType == MessageType.WAITING) {
        ScreenHelper.setWaitingStyle(label);
      } else {
        // By this point the message field has already been replaced, but the label text stays as
        // it was.
        throw new IllegalArgumentException("Unsupported message type: " + messageType);
      }

      // runLater always queues, so getVisibleText called right after setMessage can still return
      // the old text.
      Platform.runLater(() -> label.setText(text));
    }
  }

  public String getVisibleText() {
    return UiHelper.getVisibleText(label);
  }

  public boolean isHyperLinkVisible() {
    return showFullMessage.isVisible();
  }

  public Tooltip getToolTip() {
    return label.getTooltip();
  }

  @Override
  public String toString() {
    return "StatusLabel{" +
               "message=" + message +
               '}';
  }
}
