/*
 * Shows one Message: a title with the type's image and border color, the details split into plain
 * text and clickable links, a throbber while the message is unfinished, and an optional "do not
 * show again" checkbox. setMessage stores the message and calls refresh, which rebuilds the
 * content from scratch; a listener calls refresh again on the application thread once the
 * message's finished state changes. setButtonActions turns each ButtonAction into a footer button
 * whose work runs on a new thread and which, on a true result, returns to the previous screen and
 * runs the invisible executable and the unblock handler. A timeout action schedules a Timer that
 * disposes the top screen unless a button press cancels it first.
 */
package de.norrivia.authenticator.javafx.controllers;

import de.codecentric.messages.Messages;
import de.norrivia.authenticator.domain.configuration.AuthenticatorConfiguration;
import de.norrivia.authenticator.javafx.ui.NorriviaPasswordField;
import de.norrivia.authenticator.javafx.ui.StatusLabel;
import de.norrivia.authenticator.ui.ButtonAction;
import de.norrivia.authenticator.utils.StringHelper;
import de.norrivia.authenticator.utils.ToolTipHelper;
import de.norrivia.authenticator.utils.UiHelper;

import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicReference;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GenericMessageScreen extends AbstractScreen {

    /**
     * Loaded from the classpath once per screen instance, when the object is created.
     */
    private final Image THROBBER = new Image(this.getClass().getResourceAsStream("/images/throbber.gif"));

    private static int BUTTON_DISABLEANCE = 1000;

    private static final Logger log = LoggerFactory.getLogger(GenericMessageScreen.class);

    @FXML
    private Label titleLabel;

    @FXML
    private Label shadowText;

    @FXML
    private VBox content;

    @FXML
    private HBox footerHBox;

    @FXML
    private HBox titleBox;

    @FXML
    private CheckBox optionalCheckBox;

    /**
     * Holds the timer of the most recent timeout action and stays null until one is scheduled;
     * each timeout action overwrites it, so a button press cancels only the last timer.
     */
    private Timer timer = null;

    private Message message;

    @Override
    public void onDisplay() {
        super.onDisplay();

        // Button children left from an earlier display are removed so only buttons added by
        // setButtonActions show; other footer nodes stay.
        List<Node> buttons = footerHBox.getChildren().stream().filter(node -> node instanceof Button).toList();
        footerHBox.getChildren().removeAll(buttons);

        // When the title starts being cut off, refresh lays the header and content out again.
        UiHelper.addAbbreviationListener(titleLabel, (observable, oldAbbreviated, newAbbreviated) -> {
            if (newAbbreviated) {
                // das Layout neu setzen:
                refresh();
            }
        });
    }

    @Override
    public boolean requiresTokenInitialisation() {
        return false;
    }

    public void setMessage(Message message) {
        this.message = message;
        refresh();

        // The throbber is added after refresh, and refresh clears the content, so it disappears on
        // the next refresh. Example: an unfinished message gives content [TextFlow, Label,
        // ImageView]; when finished flips, the listener's refresh leaves only [TextFlow].
        if (!message.finishedProperty().get()) {
            content.getChildren().add(new Label(""));
            content.getChildren().add(new ImageView(THROBBER));

            // Anzeige aktualisieren, sobald sich der Status "fertig" ändert.
            message.finishedProperty().addListener((observable, oldValue, newValue) -> {
                // The finished property may change on another thread, so refresh is posted to the
                // application thread.
                Platform.runLater(this::refresh);
            });
        }
    }

    private void refresh() {
        if (message != null) {
            updateHeader();

            String details = message.getDetails();
            shadowText.setText(details);
            // Clearing before adding keeps the TextFlow as the first child, which getTextBody
            // depends on.
            content.getChildren().clear();


            TextFlow textFlow = new TextFlow();
            textFlow.getStyleClass().add("textFlow");

            // parseText calls the first callback for each plain segment and the second with a
            // Matcher for each link; in that matcher group 1 is the link text, group 2 the
            // command, group 3 the target and group 5 an optional tooltip.
            content.getChildren().add(textFlow);

            // Den Anzeige-Text in Klartext und Links zerlegen.
            StringHelper.parseText(details, (plainText) -> {
                        // Standard
                        Text text = new Text(plainText);
                        text.setFocusTraversable(false);

                        textFlow.getChildren().add(text);
                    }
                    , matcher -> {
                        Hyperlink hyperlink = new Hyperlink(matcher.group(1));
                        textFlow.getChildren().add(hyperlink);
                        hyperlink.setFocusTraversable(false);

                        // Stays null when the command is neither url nor execute, and setToolTip
                        // then receives null.
                        AtomicReference<String> toolTipText = new AtomicReference<>();

                        String command = matcher.group(2);
                        String target = matcher.group(3);

                        if ("url".equalsIgnoreCase(command)) {
                            toolTipText.set(target);

                            // bei Angabe eines Tooltips, wird der benutzt:
                            if (matcher.groupCount() > 4) {
                                String tipPartFromMatcher = matcher.group(5);

                                if (StringUtils.isNotBlank(tipPartFromMatcher)) {
                                    log.trace("Überschreibe Tooltip mit: " + tipPartFromMatcher);
                                    toolTipText.set(tipPartFromMatcher);
                                }
                            }
                        }

                        if ("execute".equalsIgnoreCase(command)) {
                            // For execute the tooltip is group 5 as it is, without a blank check,
                            // and the target itself is never shown.
                            toolTipText.set(matcher.group(5));
                        }

                        // The command is checked again at click time; indicateRunning is called
                        // first for every command, even one that only logs an error.
                        hyperlink.setOnAction(event -> {
                            indicateRunning(hyperlink);
                            if ("execute".equalsIgnoreCase(command)) {
                                AuthenticatorConfiguration.getSystemHelper().executeCommand(target);
                            } else if ("url".equalsIgnoreCase(command)) {
                                AuthenticatorConfiguration.getSystemHelper().openUrlString(target);
                            } else {
                                log.error("Ungültige Aktion: " + command);
                            }
                        });

                        ToolTipHelper.setToolTip(hyperlink, toolTipText.get(), null);
                    }
            );

            optionalCheckBox.setText(Messages.get().m_nichtErneutAnzeigen());
            // The handler is set again on every refresh; it changes the blacklist only when the
            // message has a key, adding it when selected and removing it when cleared.
            optionalCheckBox.setOnAction(event -> {
                if (message != null && message.hasMessageKey()) {
                    if (optionalCheckBox.isSelected()) {
                        message.addKeyToBlacklist();
                    } else {
                        message.removeKeyFromBlacklist();
                    }
                }
            });

            if (!message.hasMessageKey()) {
                // setManaged(false) as well as setVisible(false) so the hidden checkbox takes no
                // space in the layout.
                optionalCheckBox.setManaged(false);
                optionalCheckBox.setVisible(false);
            }
        }
    }

    public void setButtonActions(final Runnable unblockThreadHandler, List<ButtonAction> buttonActions) {
        ButtonAction.assertOneDefaultAction(buttonActions);

        for (final ButtonAction buttonAction : buttonActions) {
            Button button = new Button();
            // Bound to minimalDeactivatedProperty so
            // performMinimalDeactivationOfAllRegisteredNodes disables this button too.
            button.disableProperty().bind(minimalDeactivatedProperty(button));
            // The id is the action name without spaces, e.g. "Später erinnern" becomes
            // "Spätererinnern".
            button.setId(buttonAction.getName().replaceAll(" ", ""));
            button.setText(buttonAction.getName());
            button.setDefaultButton(buttonAction.isDefaultAction());
            button.setCancelButton(buttonAction.isCancelAction());

            if (buttonAction.isTimeOutAction()) {
                // The deadline is now plus the action's timeout, e.g. a 30-second timeout fires
                // 30000 ms after the buttons are built.
                Date bis = new Date(new Date().getTime() + buttonAction.getTimeout().toMillis());
                timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // disposeTopScreen runs on a fresh thread rather than on the timer's own
                        // thread.
                        new Thread(() -> {
                            getScreenParent().disposeTopScreen();
                        }).start();
                    }
                }, bis);
            }

            button.setOnAction(event -> {

                // All registered nodes, these buttons included, are disabled at once so a second
                // press cannot start a second action.
                performMinimalDeactivationOfAllRegisteredNodes();

                log.debug("Schaltfläche aktiviert: {}", buttonAction.getName());
                // Cancelling stops a pending timeout from disposing the screen after the user has
                // chosen.
                if (timer != null) {
                    timer.cancel();
                }
                // The visible executable runs off the application thread so the UI stays
                // responsive; if it throws, the finally block sees false and neither navigates nor
                // runs the later steps.
                Thread thread = new Thread(() -> {
                    boolean shouldDisposeTopScreen = false;

                    try {
                        shouldDisposeTopScreen = buttonAction.getVisibleExecutable().execute();
                    } finally {
                        if (shouldDisposeTopScreen) {
                            // Navigation is posted to the application thread; the invisible
                            // executable and unblockThreadHandler then run on this worker thread
                            // without waiting for it.
                            Platform.runLater(() -> {
                                try {
                                    goToScreenBefore();
                                } catch (Exception e) {
                                    throw new RuntimeException(e);
                                }
                            });
                            buttonAction.getInvisibleExecutable().execute();
                            if (unblockThreadHandler != null) {
                                unblockThreadHandler.run();
                            }
                        }
                    }
                });
                thread.start();

            });
            footerHBox.getChildren().add(button);
        }
    }

    private void updateHeader() {
        if (message != null) {
            MessageType messageType = message.getMessageType();
            try {
                if (messageType.getImage() == null) {
                    // Without an image the gap is zero so the title text is not indented.
                    titleLabel.setGraphicTextGap(0);
                    titleLabel.setGraphic(null);
                } else {
                    titleLabel.setGraphicTextGap(10);
                    titleLabel.setGraphic(new ImageView(messageType.getImage()));
                }

                titleLabel.setText(message.getTitle());
                // The type's CSS color is appended to the box's current style as its border color.
                titleBox.setStyle(titleBox.getStyle() + " -fx-border-color: "
                        + messageType.getCssColor() + ";");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    public void setDisableMenu(boolean disableMenu) {
        if (disableMenu) {
            headerContentController.disableMenuButton();
        } else {
            headerContentController.enableMenuButton();
        }
    }

    @Override
    public NorriviaPasswordField getNorriviaPasswortField() {
        return null;
    }

    @Override
    public VBox getVBox() {
        return null;
    }

    @Override
    public Label getPinLabel() {
        return null;
    }

    /**
     * The status label and the cancel and OK buttons returned here are new controls outside this
     * screen's layout.
     */
    @Override
    public StatusLabel getStatusLabel() {
        return new StatusLabel();
    }

    @Override
    public Button getCancelButton() {
        return new Button();
    }

    @Override
    public Button getOkButton() {
        return new Button();
    }

    @Override
    public void clearInputsAndMessages() {
        //NOOP
    }

    @Override
    public void cancel() {
        //NOOP
    }

    public Label getTitleLabel() {
        return titleLabel;
    }

    /**
     * Creates the controls that FXML would inject so setMessage and refresh can run without
     * showing the screen; footerHBox stays unset, so onDisplay and setButtonActions still need the
     * loaded FXML.
     */
    public void testInitialization() {
        // simuliere den Start, ohne dass der Screen angezeigt wird:
        titleLabel = new Label();
        shadowText = new Label();
        content = new VBox();
        titleBox = new HBox(titleLabel);
        optionalCheckBox = new CheckBox();
    }

    /*
     * Liefert den angezeigten Text einschließlich der Link-Texte.
     */
    public String getTextBody() {
        // Reads the TextFlow that refresh placed first, so a message must be set beforehand. Links
        // are Hyperlinks, hence ButtonBase, so their text is included: "Siehe " plus a link
        // "Hilfe" yields "Siehe Hilfe".
        TextFlow textFlow = (TextFlow) content.getChildren().get(0);
        StringBuilder result = new StringBuilder();
        textFlow.getChildren().stream().forEach((node) -> {
            if (node instanceof Text) {
                Text text = (Text) node;
                result.append(text.getText());
            } else if (node instanceof ButtonBase) {
                ButtonBase button = (ButtonBase) node;
                result.append(button.getText());
            }
        });
        return result.toString();
    }
}
