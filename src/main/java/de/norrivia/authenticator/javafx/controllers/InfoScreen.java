/*
 * Shows the application version and a link that opens a license text file from a path relative to
 * the working directory. onDisplay picks the file for the current operating system and either
 * enables the link with its normal text or disables it with a not-found text. A click opens the
 * file through the system helper on Windows, or through AWT Desktop on a new thread on Linux and
 * macOS, where failures are shown as message overlays. close goes to the main screen and cancel to
 * the previous one.
 */
package de.norrivia.authenticator.javafx.controllers;

import de.codecentric.messages.Messages;
import de.norrivia.authenticator.domain.configuration.AuthenticatorConfiguration;
import de.norrivia.authenticator.javafx.MainApp;
import de.norrivia.authenticator.javafx.ui.NorriviaPasswordField;
import de.norrivia.authenticator.javafx.ui.ScreensController;
import de.norrivia.authenticator.javafx.ui.StatusLabel;
import de.norrivia.authenticator.javafx.usecases.uistate.UiState;
import de.norrivia.authenticator.ui.ButtonAction;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InfoScreen extends AbstractScreen {

    private static final Logger log = LoggerFactory.getLogger(InfoScreen.class);

    @FXML
    private StatusLabel statusLabel;

    @FXML
    private Label version;

    @FXML
    private BorderPane infoBorderPane;

    @FXML
    Hyperlink Lizenzvereinbarung;

    @FXML
    Button closeBtn;

    /**
     * Relative path with backslashes, resolved against the process working directory.
     */
    public File LizenzvereinbarungFileUnterWindows = new File("lib\\lizenzen\\NorriviaAuthenticator-Lizenzvereinbarung.txt");
    /**
     * On Unix-like systems File collapses the doubled slashes, so this names
     * lib/lizenzen/NorriviaAuthenticator-Lizenzvereinbarung.txt below the working directory.
     */
    File LizenzvereinbarungFileUnterLinux = new File("lib//lizenzen//NorriviaAuthenticator-Lizenzvereinbarung.txt");


    @Override
    public void initialize(URL location, ResourceBundle resources) {
        super.initialize(location, resources);
        // Set once when the FXML is loaded, not on each display.
        version.setText(MainApp.getConfig().getAppVersionWithVersionInfo());
    }

    @Override
    public boolean requiresTokenInitialisation() {
        return false;
    }

    @FXML
    public void lizenzvereinbarungAnzeigen() {
        // Any other operating system only gets a warning and nothing opens.
        if (MainApp.os.isWindowsFamily()) {
            handleLizenzButtonAndClickHandlerForWindows();
        }
        else if (MainApp.os.isLinux() || MainApp.os.isMacOS()) {
            handleLizenzButtonAndClickHandlerForLinuxAndMac();
        }
        else {
            log.warn("Kein passendes Betriebssystem gefunden");
        }
    }

    private void handleLizenzButtonAndClickHandlerForLinuxAndMac() {
        log.info(Messages.get().lizenzvereinbarung_wird_angezeigt() + " " + LizenzvereinbarungFileUnterLinux.getAbsolutePath());
        if (LizenzvereinbarungFileUnterLinux.exists()) {
            log.debug(Messages.get().lizenzvereinbarung_oeffne_unter() + " [" + LizenzvereinbarungFileUnterLinux.getAbsolutePath() + "]");
            Runnable myRunnable = new Runnable() {
                public void run() {
                    // One OK action serves both overlays below.
                    ButtonAction okBtn = ScreensController.getOKBtn(false, false);
                    try {
                        // wenn möglich, wird der Desktop-Viewer verwendet
                        getDesktop();
                        Desktop.getDesktop().open(LizenzvereinbarungFileUnterLinux);
                    } catch (UnsupportedOperationException ex) {
                        UiState.showMessageInOverlay(new Message()
                                        .withText("Lizenz-Datei")
                                        .withDetails("Die Lizenz-Datei kann unter\n"
                                                + LizenzvereinbarungFileUnterLinux.getAbsolutePath()
                                                + " angesehen werden")
                                        .withMessageType(MessageType.INFORMATION)
                                        .withShowDiagnostics(true),
                                new ButtonAction[]{okBtn});
                    } catch (IOException ex) {
                        // An IOException, for example when no application is registered for the
                        // file, shows an error overlay with the path.
                        UiState.showMessageInOverlay(new Message().withText("Die Lizenz-Datei konnte nicht geöffnet werden\n\nPfad: " + LizenzvereinbarungFileUnterLinux.getAbsolutePath()).withMessageType(MessageType.ERROR),
                                new ButtonAction[]{okBtn});
                    }
                }
            };
            // Opening runs on its own thread so the application thread is not blocked while the
            // viewer starts.
            Thread thread = new Thread(myRunnable);
            thread.start();
        }
        else {
            log.warn(Messages.get().lizenzvereinbarung_nicht_gefunden() + " [" + LizenzvereinbarungFileUnterLinux.getAbsolutePath() + "]");
        }
    }

    private void handleLizenzButtonAndClickHandlerForWindows() {
        try {
            log.info(Messages.get().lizenzvereinbarung_wird_angezeigt() + " " + LizenzvereinbarungFileUnterWindows.getAbsolutePath());
            if (LizenzvereinbarungFileUnterWindows.exists()) {
                log.debug(Messages.get().lizenzvereinbarung_oeffne_unter() + " [" + LizenzvereinbarungFileUnterWindows.getAbsolutePath() + "]");
                // Runs on the calling thread; an IOException here is only logged.
                AuthenticatorConfiguration.getSystemHelper().openFileInDefaultViewer(LizenzvereinbarungFileUnterWindows);
            }
            else {
                log.warn(Messages.get().lizenzvereinbarung_nicht_gefunden() + " [" + LizenzvereinbarungFileUnterWindows.getAbsolutePath() + "]");
            }
        } catch (IOException e) {
            log.warn(Messages.get().lizenzvereinbarung_Fehler_beim_oeffnen_von() + " [" + LizenzvereinbarungFileUnterWindows.getAbsolutePath() + "]");
        }
    }

    protected Desktop getDesktop() {
        return Desktop.getDesktop();
    }

    @Override
    public StatusLabel getStatusLabel() {
        return statusLabel;
    }

    @Override
    public void clearInputsAndMessages() {
        //NOOP
    }

    @Override
    public void onDisplay() {
        super.onDisplay();

        // The check repeats on every display, so a file that appears later enables the link the
        // next time. On an operating system matching neither branch, the link keeps its state from
        // the FXML.
        if (MainApp.os.isWindowsFamily()) {
            if (!LizenzvereinbarungFileUnterWindows.exists()) {
                Lizenzvereinbarung.setDisable(true);
                Lizenzvereinbarung.setText(Messages.get().lizenzvereinbarung_konnte_nicht_gefunden_werden());
                log.warn(Messages.get().lizenzvereinbarung_nicht_gefunden_unter() + " [" + LizenzvereinbarungFileUnterWindows.getAbsolutePath() + "]");
            }
            else {
                Lizenzvereinbarung.setText(Messages.get().lizenzvereinbarung_anzeigen());
                Lizenzvereinbarung.setDisable(false);
            }
        }

        if (MainApp.os.isLinux() || MainApp.os.isMacOS()) {
            if (!LizenzvereinbarungFileUnterLinux.exists()) {
                Lizenzvereinbarung.setDisable(true);
                Lizenzvereinbarung.setText(Messages.get().lizenzvereinbarung_konnte_nicht_gefunden_werden());
                log.warn(Messages.get().lizenzvereinbarung_nicht_gefunden_unter() + " [" + LizenzvereinbarungFileUnterLinux.getAbsolutePath() + "]");
            }
            else {
                Lizenzvereinbarung.setText(Messages.get().lizenzvereinbarung_anzeigen());
                Lizenzvereinbarung.setDisable(false);
            }
        }

    }

    @Override
    public void cancel() {
        log.info(Messages.get().schliesse_Info_Screen());
        goToScreenBefore();
    }

    /**
     * This screen has no OK or cancel button, VBox, PIN label or password field, so these getters
     * return null.
     */
    @Override
    public Button getOkButton() {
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
    public NorriviaPasswordField getNorriviaPasswortField() {
        return null;
    }

    /**
     * Unlike cancel, which returns to the previous screen, this goes straight to the main screen.
     */
    public void close(ActionEvent actionEvent) {
        goToMainScreen();
    }
}
