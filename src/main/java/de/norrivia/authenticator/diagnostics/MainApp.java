/*
 * Starts the diagnostics tool. main installs the loaded configuration, detects the OS and rethrows
 * any start-up exception recorded by EaFeatures; a PowerShellException instead opens a blocking
 * Swing dialog and then saves the config. A single "-path=..." argument sets the static path,
 * which switches from the JavaFX window to a headless run of the system analysis and also decides
 * how uncaught exceptions are reported. The process ends with System.exit(0) in both modes.
 */
package de.norrivia.authenticator.diagnostics;

import de.norrivia.authenticator.conf.BaseConfiguration;
import de.norrivia.authenticator.conf.Config;
import de.norrivia.authenticator.diagnostics.os.GenericMessagePanel;
import de.norrivia.authenticator.diagnostics.ui.ErrorHandler;
import de.norrivia.authenticator.diagnostics.ui.MainScreenController;
import de.norrivia.authenticator.diagnostics.utils.ResourceHelper;
import de.norrivia.authenticator.diagnostics.utils.UIUtils;
import de.norrivia.authenticator.javafx.controllers.Message;
import de.norrivia.authenticator.token.OS;
import de.norrivia.authenticator.token.exceptions.PowerShellException;
import de.norrivia.authenticator.ui.ButtonAction;
import de.norrivia.authenticator.util.ThreadHelper;
import de.norrivia.authenticator.utils.EaFeatures;
import de.norrivia.authenticator.utils.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javafx.application.Application;
import javafx.stage.Stage;

import javax.swing.ImageIcon;
import javax.swing.JFrame;

public class MainApp extends Application {

    /**
     * Set only from the command line in main; null or blank means GUI mode.
     */
    private static String path;

    public static boolean isHeadlessMode() {
        return !isGuiMode();
    }

    public static boolean isGuiMode() {
        return StringUtils.isBlank(getPath());
    }


    public static String getPath() {
        return path;
    }


    public static void main(String[] args) throws Exception {
        Config config = Config.loadConfiguration();
        BaseConfiguration.setConfig(config);

        try {
            OS.detect();
            Exception initialException = EaFeatures.getInitialException();
            // Any exception other than PowerShellException, including the rethrown initial one,
            // leaves main, which declares throws Exception.
            if (initialException != null) {
                throw initialException;
            }
        } catch (PowerShellException pse) {
            handlePowerShellExceptionSwing(config, pse);
            config.save();
        }

        // Only a lone argument is parsed: "-path=C:\out" gives path "C:\out" and headless mode,
        // while two arguments or a non-matching one leave path null and keep GUI mode.
        if (args.length == 1) {
            List<String> groupValues = StringUtils.getGroupValues(args[0], "-path=(.+)");
            if (groupValues.size() == 1) {
                path = groupValues.get(0);
            }
        }
        // The handler checks the mode when an exception arrives: an error dialog in GUI mode, a
        // stack trace on stderr otherwise.
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            if (isGuiMode()) {
                ErrorHandler.handleException("Es ist ein unerwarteter Fehler aufgetreten.", throwable);
            } else {
                throwable.printStackTrace();
            }
        });

        if (isGuiMode()) {
            // Application.launch returns only after the JavaFX application exits; System.exit(0)
            // then also ends any threads still alive, such as AWT threads the Swing dialog may
            // have started.
            launch(args);
        } else {
            new MainScreenController().starteSystemanalyse();
        }
        // Prozess terminieren
        System.exit(0);
    }

    private static void handlePowerShellExceptionSwing(Config config, PowerShellException pse) {
        Message message = Message.fromThrowable(pse).withMessageKey("powerShellNotAvailableMessage");
        // When the message is not to be shown, no dialog appears and main only saves the config.
        if (message.shouldShow()) {
            GenericMessagePanel genericMessagePanel = new GenericMessagePanel();
            JFrame frame = new JFrame();
            frame.getContentPane().add(genericMessagePanel);
            // Continue disables PowerShell for this run and, if the message key is blacklisted,
            // stores the permanent disable flag; exceptions from these setters are dropped and the
            // action still returns true.
            ButtonAction continueAction = new ButtonAction("Fortsetzen", () -> {
                try {
                    config.setPowerShellDisabledTemp(true);
                    if (message.isMessageKeyBlacklisted()) {
                        config.setBoolean(Config.Property.disablePowerShellUsage, true);
                    }
                } catch (Exception e) {
                }
                return true;
            });
            genericMessagePanel.setMessage(message, List.of(continueAction));

            frame.setSize(386, 435);//size of the frame
            frame.setLocationRelativeTo(null);//appear at center of the screen
            // The frame becomes visible before title, resizability and icon are set; an
            // IOException while reading the icon becomes a RuntimeException out of main.
            frame.setVisible(true);//now frame will be visible
            frame.setTitle("Diagnose-Werkzeug");
            frame.setResizable(false);

            try {
                InputStream resourceAsStream = ResourceHelper.getResourceAsStream(MainApp.class, "/images/authenticator_logo.png");
                ImageIcon imageIcon = new ImageIcon(resourceAsStream.readAllBytes());
                frame.setIconImage(imageIcon.getImage());
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            // Blocks main until the frame is hidden; a JFrame hides on close by default, so
            // closing the window ends the wait and main goes on to parse arguments.
            while (frame.isVisible()) {
                ThreadHelper.sleep(100);
            }
        }
    }

    @Override
    public void start(Stage primaryStage) throws Exception {
        // The controller is initialised before the stage is shown.
        MainScreenController controller = (MainScreenController) UIUtils.loadFXML(primaryStage, "diagnosewerkzeug.fxml", "Diagnose-Werkzeug", false);
        controller.init();
        primaryStage.show();
    }


}
