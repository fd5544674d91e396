/*
 * Runs the settings screen, whose token, proxy, logging and "more" tabs each hand their logic to a
 * ConfigTabController. The token tab controller is created once in setScreenController. The proxy,
 * logging and more controllers are rebuilt on every onDisplay and stored in tabControllers under
 * their tab ids. setScreenController therefore has to run before onDisplay, which also needs the
 * parent controller for the Config. Settings are written only in close(), which saves every tab
 * controller and then the Config before moving on. cancel() saves nothing. The proxy test and the
 * version check go through runBlockingAction. The log window and diagnostics buttons lock
 * themselves for five seconds after each click.
 */
package de.norrivia.authenticator.javafx.controllers;

import de.codecentric.messages.Messages;
import de.norrivia.authenticator.conf.Config;
import de.norrivia.authenticator.conf.DiagnosticsFacade;
import de.norrivia.authenticator.helper.PropertyHelper;
import de.norrivia.authenticator.javafx.AutoUpdaterThread;
import de.norrivia.authenticator.javafx.MainApp;
import de.norrivia.authenticator.javafx.controllers.configtabs.ConfigTabController;
import de.norrivia.authenticator.javafx.controllers.configtabs.LoggingTabController;
import de.norrivia.authenticator.javafx.controllers.configtabs.MoreTabController;
import de.norrivia.authenticator.javafx.controllers.configtabs.ProxyTabController;
import de.norrivia.authenticator.javafx.controllers.configtabs.TokenSelectionTabController;
import de.norrivia.authenticator.javafx.ui.NorriviaPasswordField;
import de.norrivia.authenticator.javafx.ui.ScreensController;
import de.norrivia.authenticator.javafx.ui.StatusLabel;
import de.norrivia.authenticator.javafx.ui.WarningTooltip;
import de.norrivia.authenticator.token.Token;
import de.norrivia.authenticator.util.ThreadHelper;
import de.norrivia.authenticator.utils.EaFeatures;

import java.io.IOException;
import java.net.URL;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Timer;
import java.util.TimerTask;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.css.PseudoClass;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.PasswordField;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigScreen extends AbstractScreen {

    private static final Logger log = LoggerFactory.getLogger(ConfigScreen.class);

    /**
     * Pixel size of the log window opened by showLogs; it is applied before the window is shown
     * and again after.
     */
    private static final int LOGSCREEN_HEIGHT = 550;
    private static final int LOGSCREEN_WIDTH = 750;

    @FXML
    private TabPane configTabPane;

    // ********** Allgemein *********
    @FXML
    private StatusLabel statusLabel;

    // ********** Output debuggen *********
    @FXML
    private ListView<String> propertyList;

    // ****** Token ********
    // Tokenauswahl
    @FXML
    private ComboBox tokenType;
    @FXML
    private ComboBox tokenName;

    @FXML
    private ImageView imageView;

    @FXML
    private Label tokenDiscription;

    @FXML
    private Label proxyAuthentifizierung;

    @FXML
    private Label loggingDescription;

    @FXML
    private StatusLabel autoUpdateMsg;

    // ********** Proxy ************
    @FXML
    private TextField proxyURL;

    @FXML
    private RadioButton proxyKeiner;

    @FXML
    private RadioButton proxySystem;

    @FXML
    private RadioButton proxyManuell;

    @FXML
    private ToggleGroup proxyToggleGroup;

    @FXML
    private StatusLabel proxyOutput;

    // ****** PIN ändern **********
    @FXML
    private CheckBox changePIN;

    @FXML
    private PasswordField oldPIN;

    @FXML
    private PasswordField newPIN;

    @FXML
    private PasswordField newPINConfirmation;

    @FXML
    private Label pinOutput;

    @FXML
    private CheckBox proxyAuthenticationCheckBox;

    @FXML
    private TextField proxyUsername;

    @FXML
    private NorriviaPasswordField proxyPassword;

    @FXML
    private CheckBox debugLoggingCheckbox;

    @FXML
    private CheckBox pinCachingCheckbox;

    @FXML
    private Tab tabToken;

    @FXML
    private Tab tabProxy;

    @FXML
    private Tab tabLogging;

    @FXML
    private Tab tabMore;

    @FXML
    private CheckBox minimizeToTrayCheckbox;

    @FXML
    private CheckBox autostartCheckbox;

    @FXML
    private CheckBox doAutoUpdatesCheckbox;

    @FXML
    private Button checkVersion;

    @FXML
    private Button proxyTestButton;

    @FXML
    private Button startDiagnostics;

    @FXML
    private Button showLogsButton;

    @FXML
    private BorderPane einstellungenBorderPane;

    @FXML
    private VBox tabMoreVBox;

    /**
     * The more, logging and proxy controllers are null until the first onDisplay; close() and the
     * more-tab handlers call them without a null check.
     */
    private MoreTabController moreTabController;

    private TokenSelectionTabController tokenSelectionTabController;

    private LoggingTabController loggingTabController;

    private ProxyTabController proxyTabController;

    /**
     * Set to the token tab controller on the first display only, while it is still null.
     */
    private ConfigTabController currentTabController;

    /**
     * Keyed by Tab id; each onDisplay puts the entries again, replacing the previous proxy,
     * logging and more controllers with new ones.
     */
    private final Map<String, ConfigTabController> tabControllers = new HashMap<>();

    /**
     * Flag, um zu unterscheiden, ob die Änderung vom Benutzer gemacht wird, oder vom Programm selbst.
     */
    private boolean selfChange = false;

    /**
     * CSS pseudo-class that addMaxLength switches on while a field's text was too long.
     */
    private final PseudoClass invalidTextFieldPseudoClass = PseudoClass.getPseudoClass("invalidTextField");


    @Override
    public Button getOkButton() {
        // This screen has no OK button, cancel button, VBox or PIN label of its own, so these
        // getters return null.
        return null;
    }

    @Override
    public Button getCancelButton() {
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

    @Override
    public void cancel() {
        // Nothing is saved on this path; only close() writes the tab controllers' values and the
        // Config.
        log.info("Benutzer hat seine Konfigurationsaenderungen verworfen.");
        goToMainScreen();
    }

    @Override
    public void clearInputsAndMessages() {

    }

    /**
     * Methode, die durchgeführt wird, wenn der UI Screen dargestellt werden soll.
     */
    @Override
    public void onDisplay() {
        super.onDisplay();
        AutoUpdaterThread autoUpdaterThread = MainApp.getAutoUpdaterThread();
        /* Der Prüfen Knopf wird deaktiviert, wenn auf ihm eine Aktion läuft
         oder wenn der Autoupdate thread etwas macht. */
        checkVersion.disableProperty().bind(defaultBooleanBinding(checkVersion).or(
                autoUpdaterThread.getDownloadInfo().getStateActiveBinding()));
        // Each new updater message appears in autoUpdateMsg after a 300 ms delay. The delayed
        // callback is wrapped in Platform.runLater so the label is changed on the JavaFX
        // application thread.
        PropertyHelper.addListenerAndUpdate(autoUpdaterThread.getDownloadInfo().messageProperty(), (observableValue, oldValue, newValue) -> {
            ThreadHelper.invokeLater(
                    () -> Platform.runLater(() -> showMessage(newValue, autoUpdateMsg)),
                    Duration.ofMillis(300)
            );
        });
        proxyTestButton.disableProperty().bind(defaultBooleanBinding(proxyTestButton));
        // The parent controller supplies the Config used by the tab controllers below.
        if (getParentController() == null) {
            throw new IllegalStateException(
                    "Parent Controller not set! It must be set before the screen is displayed.");
        }

        Config config = getParentController().getConfig();

        ScreenHelper.makeRemovable(imageView);
        ScreenHelper.makeRemovable(pinCachingCheckbox);

        /* Vorbereitung Passwort: contextmenue somit es kein System contextmenue gibt.*/
        setPasswordContextMenue(proxyPassword);

        // The token tab reuses the single controller from setScreenController, so its state
        // carries over between displays, unlike the other tabs.
        tabControllers.put(tabToken.getId(), getTokenSelectionTabController());
        if (currentTabController == null) {
            currentTabController = getTokenSelectionTabController();
        }

        proxyTabController = new ProxyTabController(this, config, tabProxy, proxyURL, proxyKeiner, proxySystem,
                proxyManuell, proxyAuthenticationCheckBox, proxyUsername, proxyPassword);
        tabControllers.put(tabProxy.getId(), proxyTabController);


        loggingTabController = new LoggingTabController(config, tabLogging, debugLoggingCheckbox);
        tabControllers.put(tabLogging.getId(), loggingTabController);

        moreTabController =
                new MoreTabController(config, tabMoreVBox, tabMore, minimizeToTrayCheckbox, autostartCheckbox,
                        doAutoUpdatesCheckbox);
        // On systems without automatic updates the checkbox is relabelled, because the option then
        // only checks the version.
        if (!MainApp.os.supportsAutomaticUpdates()) {
            // Ohne automatische Updates wird nur die Version geprueft.
            doAutoUpdatesCheckbox.setText("Automatische Versionsprüfung");
        }

        // DOCK and TRAY have their own labels; any other mode gets the taskbar text.
        EaFeatures.MinimizeMode minimizeMode = EaFeatures.getMinimizeMode();
        if (minimizeMode == EaFeatures.MinimizeMode.DOCK) {
            minimizeToTrayCheckbox.setText(Messages.get().cb_minimizeToDock());
        } else if (minimizeMode == EaFeatures.MinimizeMode.TRAY) {
            minimizeToTrayCheckbox.setText(Messages.get().cb_minimizeToTray());
        } else {
            minimizeToTrayCheckbox.setText(Messages.get().cb_minimizeToTaskbar());
        }
        tabControllers.put(tabMore.getId(), moreTabController);

        // Diese Checkbox nur, wenn PIN notwendig ist.
        Token currentToken = config.getCurrentToken();
        // Hidden when no token is selected or the selected token needs no PIN field.
        pinCachingCheckbox.setVisible(currentToken != null && currentToken.requiresPinField());
    }

    @Override
    public void setScreenController(ScreensController screenPage) {
        super.setScreenController(screenPage);
        // The null check keeps a repeated setScreenController call from replacing the existing
        // token tab controller.
        if (tokenSelectionTabController == null) {
            tokenSelectionTabController = new TokenSelectionTabController(getParentController().getConfig(), tabToken,
                    tokenType, tokenName, imageView, tokenDiscription, pinCachingCheckbox, this);
        }

    }

    private TokenSelectionTabController getTokenSelectionTabController() {
        return tokenSelectionTabController;
    }


    @FXML
    public void onActionMinimizeToTray() {
        moreTabController.onActionMinimizeToTray();
    }

    @FXML
    public void onActionSetAutostart() {
        moreTabController.onActionSetAutostart();
    }

    @FXML
    public void onActionDoAutoUpdates() {
        moreTabController.onActionDoAutoUpdates();
    }

    public void onTokenTypeSelected() {
        getTokenSelectionTabController().onTokenTypeSelected();
    }

    @Override
    public boolean requiresTokenInitialisation() {
        return false;
    }


    public void onTokenNameSelected() {
        getTokenSelectionTabController().onTokenNameSelected();
    }


    public void onActionPinCaching() {
        getTokenSelectionTabController().onActionPinCaching();
    }


    /**
     * Falls Benutzer Debug Logging aktiviert oder deaktiviert.
     */
    @FXML
    public void onActionDebugLogging() {
        // Before the first onDisplay there is no logging controller, so the click is ignored.
        if (loggingTabController != null) {
            loggingTabController.onActionDebugLogging();
        }
    }

    /**
     * Wenn Benutzer auf Zusatztext geklickt hat, soll die checkbox aktiviert oder deaktiviert werden. Nicht nur text.
     */
    @FXML
    public void loggingDescriptionMousePressed() {
        // setSelected does not fire the checkbox's action handler, so the handler is called by
        // hand to keep the logging controller in step.
        debugLoggingCheckbox.setSelected(!debugLoggingCheckbox.isSelected());
        if (loggingTabController != null) {
            loggingTabController.onActionDebugLogging();
        }
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        super.initialize(location, resources);
        // Nutzername und Passwort fuer den Proxy auf 1024 Zeichen begrenzen.
        addMaxLength(proxyUsername, 1024, Messages.get().proxyUsernameTooLong());
        // The proxy password limit is applied to the inner text field of the custom password
        // control.
        addMaxLength(proxyPassword.getPinField(), 1024, Messages.get().proxyPasswordTooLong());
    }

    @Override
    public StatusLabel getStatusLabel() {
        return statusLabel;
    }

    public void setNoProxy() {
        proxyURL.setDisable(true);
        clearMessage(proxyOutput);
        proxyAuthenticationCheckBox.setDisable(true);
        // The auth checkbox is disabled first, so this call also disables the username and
        // password fields.
        onActionProxyAuthentication();
        if (proxyOutput.getMessage() != null &&
                StringUtils.contains(proxyOutput.getVisibleText(), "Die Proxy-Adresse muss ")) {
            // eventuelle error message loeschen
            clearMessage(proxyOutput);
        }
    }

    public void setSystemProxy() {
        proxyURL.setDisable(true);
        proxyAuthenticationCheckBox.setDisable(true);
        // The browser hint appears only if the proxy output label is blank at this point.
        showProxyConfigInBrowserMsg();
        onActionProxyAuthentication();
    }

    public void setManualProxy() {
        proxyURL.setDisable(false);
        proxyAuthenticationCheckBox.setDisable(false);
        onActionProxyAuthentication();
        // Here the authentication fields are updated before the hint, the reverse of
        // setSystemProxy; the outcome is the same.
        showProxyConfigInBrowserMsg();
    }

    private void showProxyConfigInBrowserMsg() {
        // Wenn es gerade keine Message gibt, dann soll der Benutzer den Hinweis bekommen.
        if (StringUtils.isBlank(proxyOutput.getVisibleText())) {
            showMessage(new Message().withText(Messages.get().ProxyInBrowserEintragen())
                    .withMessageType(MessageType.NONE), proxyOutput);
        }
    }

    @FXML
    public void testProxy() {
        runBlockingAction(communicator -> proxyTabController.testProxy(communicator), proxyTestButton, message -> {
            // The test result comes back off the UI thread, so it is posted to proxyOutput with
            // Platform.runLater.
            Platform.runLater(() -> showMessage(message, proxyOutput));
        });
    }

    @FXML
    public void onActionProxyAuthentication() {
        // Wenn System button ausgewählt ist, dann sind die proxy-authentifizierung selber ja disabled. Deshalb auch dann soll es disabled sein.
        boolean aktiv = proxyAuthenticationCheckBox.isSelected() && !proxyAuthenticationCheckBox.isDisabled();
        proxyPassword.setDisable(!aktiv);
        proxyUsername.setDisable(!aktiv);
    }


    @FXML
    public void close() {
        // All tab values are saved into the Config first; getConfig().save() then persists them in
        // a single step.
        proxyTabController.saveConfig();
        getTokenSelectionTabController().saveConfig();
        getTokenSelectionTabController().savePinCaching();

        // Minimize to tray erst speichern, wenn close explizit gedrueckt wurde.
        moreTabController.saveMinimizeToTray();
        moreTabController.saveDoAutoUpdates();


        // Debug Logging erst beim Schliessen speichern, nicht schon beim ankreuzen.
        loggingTabController.saveDebugLogging();

        getConfig().save();
        log.info("Schliesse Konfigurations Screen.");
        // With a selected token the user returns to the previous screen; without one they are sent
        // to the first-usage screen.
        if (getConfig().getCurrentToken() != null) { // Wenn Benutzer Token vorher ausgewaehlt hat, dann kann er weiter zu vorheriger seite.
            goToScreenBefore();
        } else { // Ohne ausgewaehlten Token soll er auf den FirstUsage screen.
            log.warn("Kein Token festgelegt. Gehe zu FirstUsage Bildschirm.");
            goToFirstUsageScreen();
        }
        // Clears the update message so the next display does not start with stale text.
        autoUpdateMsg.setMessage(null);
    }

    public void showLogs(ActionEvent actionEvent) {
        // The button is locked for 5000 ms to stop repeated windows. The timer runs on its own
        // thread, so the button is re-enabled with Platform.runLater.
        showLogsButton.setDisable(true);
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                Platform.runLater(() -> showLogsButton.setDisable(false));
            }
        }, 5000);
        try {
            Stage stage = new Stage();
            stage.setResizable(true);
            stage.setTitle("Norrivia-Authenticator Log");
            stage.setWidth(LOGSCREEN_WIDTH);
            stage.setHeight(LOGSCREEN_HEIGHT);
            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/fxml/logs.fxml"));
            Scene scene = new Scene(fxmlLoader.load());
            // The FXML controller receives the stage, so it can work with its own window.
            LogScreen logTextController = fxmlLoader.getController();
            logTextController.setStage(stage);
            // Application-modal: the other application windows take no input until the log window
            // is closed.
            stage.initModality(Modality.APPLICATION_MODAL);
            // Size and centring are applied again once the window is shown, deferred with
            // runLater, so that the final window size uses the fixed values.
            stage.addEventHandler(WindowEvent.WINDOW_SHOWN, event -> Platform.runLater(() -> { stage.setWidth(LOGSCREEN_WIDTH); stage.setHeight(LOGSCREEN_HEIGHT); stage.centerOnScreen(); }));
            stage.setScene(scene);
            // Reuses the main window's icons for the log window.
            stage.getIcons().addAll(MainApp.screenController.getStage().getIcons());
            stage.show();
        } catch (IOException e) {
            String msg = "Fehler in showLogs(): " + e.getMessage();
            log.error(msg, e);
        }
    }

    public void startDiagnostics(ActionEvent actionEvent) {
        log.debug("Diagnosetool gestartet");
        // Same five-second lock as showLogs, independent of how long the diagnostics tool runs.
        startDiagnostics.setDisable(true);
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                Platform.runLater(() -> startDiagnostics.setDisable(false));
            }
        }, 5000);
        DiagnosticsFacade.startDiagnosticsTool();
    }


    ///////////////////////////////////////////////////////////////////////////////
    // Block Check version
    ///////////////////////////////////////////////////////////////////////////////

    @FXML
    public void checkVersion() {
        // The message callback is empty; update messages reach autoUpdateMsg through the listener
        // on the download info's message property set up in onDisplay.
        runBlockingAction(
                communicator -> MainApp.getAutoUpdaterThread().checkForUpdatesAndDownloadAndInstall(),
                checkVersion,
                message -> {
                });
    }


    @Override
    public NorriviaPasswordField getNorriviaPasswortField() {
        // This screen has no password field of its own for the base class, so it returns null.
        return null;
    }

    /**
     * Example with maxLength 1024: after 1030 characters are pasted, the field is marked invalid,
     * gets the warning tooltip and is cut to its first 1024 characters. That setText fires the
     * listener again, and selfChange makes the nested call return at once, so the mark stays. The
     * next edit within the limit removes the mark and the tooltip.
     */
    private void addMaxLength(TextField textField, int maxLength, String helpTooltip) {
        textField.textProperty().addListener(new ChangeListener<>() {
            @Override
            public void changed(
                    ObservableValue<? extends String> observable, String oldValue, String newValue) {
                if (selfChange) return;
                if (newValue.length() > maxLength) {
                    textField.pseudoClassStateChanged(invalidTextFieldPseudoClass, true);
                    Tooltip tooltip = new WarningTooltip(helpTooltip);
                    textField.setTooltip(tooltip);
                    selfChange = true;
                    textField.setText(textField.getText().substring(0, maxLength));
                    selfChange = false;
                } else {
                    textField.pseudoClassStateChanged(invalidTextFieldPseudoClass, false);
                    textField.setTooltip(null);
                }
            }

        });
    }

}
