/*
 * Runs the desktop authenticator's startup, window and shutdown as a JavaFX application. main
 * stores the progress indicator and fingerprint file name in static fields, then launches JavaFX.
 * start checks the operating system, shows blocking Swing dialogs for any startup error, loads the
 * configuration and checks for an already running instance. If none is found, it builds the UI,
 * writes the lock file and starts the local server. Most state lives in static fields that the
 * static helpers and exit() read, so the order of these steps matters.
 */
package de.norrivia.authenticator.javafx;

import de.codecentric.messages.LocaleContextHolderDummy;
import de.codecentric.messages.Messages;
import de.norrivia.authenticator.conf.BaseConfiguration;
import de.norrivia.authenticator.conf.Config;
import de.norrivia.authenticator.conf.Config.Property;
import de.norrivia.authenticator.conf.Constants;
import de.norrivia.authenticator.conf.SystemHelper;
import de.norrivia.authenticator.crypto.EsiclCrypto;
import de.norrivia.authenticator.crypto.exceptions.ServerStartupFailedException;
import de.norrivia.authenticator.domain.configuration.AuthenticatorConfiguration;
import de.norrivia.authenticator.domain.valueobjects.FreePortFinder;
import de.norrivia.authenticator.javafx.controllers.Message;
import de.norrivia.authenticator.javafx.controllers.MessageType;
import de.norrivia.authenticator.javafx.controllers.configtabs.LoggingTabController;
import de.norrivia.authenticator.javafx.ui.ControlledScreen;
import de.norrivia.authenticator.javafx.ui.GenericMessagePanel;
import de.norrivia.authenticator.javafx.ui.ProgressIndicator;
import de.norrivia.authenticator.javafx.ui.ScreenSpec;
import de.norrivia.authenticator.javafx.ui.ScreensController;
import de.norrivia.authenticator.javafx.usecases.uistate.UiState;
import de.norrivia.authenticator.server.AuthServer;
import de.norrivia.authenticator.server.MultiSessionNotificationServer;
import de.norrivia.authenticator.token.OS;
import de.norrivia.authenticator.token.exceptions.PowerShellException;
import de.norrivia.authenticator.ui.ButtonAction;
import de.norrivia.authenticator.ui.IExecutable;
import de.norrivia.authenticator.util.FilePattern;
import de.norrivia.authenticator.util.ThreadHelper;
import de.norrivia.authenticator.utils.DockHandler;
import de.norrivia.authenticator.utils.EaFeatures;
import de.norrivia.authenticator.utils.EaFeatures.MinimizeMode;
import de.norrivia.authenticator.utils.FileHelper;
import de.norrivia.authenticator.utils.IOUtils;
import de.norrivia.authenticator.utils.LinuxHelper;
import de.norrivia.authenticator.utils.RunningEAHelper;
import de.norrivia.authenticator.utils.TaskbarHandler;
import de.norrivia.authenticator.utils.TrayIconHandler;
import de.norrivia.portal.Portal;
import de.norrivia.portal.PortalFactory;

import java.awt.Dialog;
import java.awt.Window;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.net.BindException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Screen;
import javafx.stage.Stage;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.WindowConstants;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JavaFX creates its own instance of this class and calls start. Static fields carry values set
 * before launch and values that static helpers need later.
 */
public class MainApp extends Application {

    public static final int SCENE_HEIGHT = 435; // Fensterhöhe
    public static final int SCENE_WIDTH = 370; // Fensterbreite
    private static final String GETBUNDLES_BASENAME = "/bundles/text.properties";
    private static final Logger LOGGER = LoggerFactory.getLogger(MainApp.class);
    /**
     * This has to be static because main sets it before launch, and the instance that JavaFX
     * creates reads it in start.
     */
    private static ProgressIndicator progressIndicator;
    /**
     * This is a replaceable exit action. By default it points to exit(), which removes the lock
     * file and temporary folder before the JVM ends.
     */
    public static Runnable overridableExit = MainApp::exit;
    private Portal portal = null;
    private List<String> expectedUrls = null;
    private static EsiclCrypto crypto;
    private ResourceBundle resourceBundle;
    /**
     * This stays empty until start computes the path, so exit() before that point passes an empty
     * path to deleteIfExists.
     */
    private static String LOCK_FILE = "";
    public static OS os;
    private static AutoUpdaterThread autoUpdaterThread;
    /**
     * This is a folder literally named "${user.home}" under the working directory. exit() deletes
     * it recursively.
     */
    private static File f;
    /**
     * This is set once in startApplication. The lock file records it, and startServer binds the
     * auth server to it.
     */
    private static int port;
    public static ScreensController screenController;
    public static Exception initialException;
    private static String actualFingerprintFilename;
    private static MultiSessionNotificationServer multiSessionNotificationServer;

    public static ScreensController getMainContainer() {
        return screenController;
    }

    /**
     * The statics have to be assigned before launch(args), because launch blocks, creates the
     * instance and calls start, which needs them.
     */
    public static void main(String[] args, String actualFingerprintFilename, ProgressIndicator progressIndicator) throws Exception {
        MainApp.progressIndicator = progressIndicator;
        FileHelper.initFileDeletion();
        f = new File(System.getProperty("user.dir") + System.getProperty("file.separator") + "${user.home}");
        LOGGER.info("***********************************************");
        LOGGER.info("Anwendung startet. " + new Date());
        LOGGER.info("***********************************************");
        LOGGER.info("{}-bit build", Constants.EA_BITNESS.getValue());
        MainApp.actualFingerprintFilename = actualFingerprintFilename;
        launch(args);
    }

    @Override
    public void start(final Stage stage) throws Exception {
        try {
            // This is computed first because the running-instance check and exit() both use this
            // path.
            LOCK_FILE = new File(FileHelper.getNorriviaAuthenticatorUserDirectory(), ".lock").getAbsolutePath();

            progressIndicator.logProgress("Ermittle Betriebssystem");
            os = OS.detect();
            progressIndicator.logProgress("Teste Funktionalität");
            // This can throw PowerShellException, which gets a "continue" dialog instead of the
            // quit dialog shown for every other exception.
            os.assertSystemFullyFunctional();
            Exception initialException = EaFeatures.getInitialException();
            if (initialException != null) {
                throw initialException;
            }
        } catch (PowerShellException pse) {
            // The dialog blocks this thread until it is closed. Startup then continues below,
            // possibly with PowerShell disabled.
            handlePowerShellExceptionSwing(pse, progressIndicator);
        } catch (Exception e) {
            // This dialog blocks too, and its only button quits with status 1.
            showExceptionSwing(e, progressIndicator);
        }

        progressIndicator.logProgress("Starte Server");
        multiSessionNotificationServer = new MultiSessionNotificationServer();

        showExceptionSwing(initialException, progressIndicator);

        setDefaultErrorHandler();

        progressIndicator.logProgress("Lade Konfiguration");
        // This has to run before the running-instance check, because it fills expectedUrls, which
        // that check and the hand-off to the other instance use.
        loadConfig();

        // A non-null result is the port of the instance that is already running. This process then
        // hands over to it and exits instead of starting a second UI.
        Integer running_instance_found = RunningEAHelper.checkIfAlreadyRunning(LOCK_FILE, expectedUrls);
        if (running_instance_found == null) {
            try {
                progressIndicator.logProgress("Starte Hauptprogramm");
                startApplication(stage, progressIndicator);
            } catch (JSONException e) {
                LOGGER.error("Fehler beim Starten der Applikation: " + e.getMessage(), e);
            }
        } else {
            LOGGER.info("NorriviaAuthenticator läuft bereits auf Port {}. Beende zweite Instanz", running_instance_found);
            RunningEAHelper.openRunningInstanceAndExit(running_instance_found, expectedUrls);
        }
    }

    /**
     * The message is keyed "powerShellNotAvailableMessage". Continuing always disables PowerShell
     * for this run. If that key is blacklisted, PowerShell is also disabled permanently in the
     * configuration. Errors while setting either value are swallowed, so the dialog still closes.
     */
    public static void handlePowerShellExceptionSwing(PowerShellException pse, ProgressIndicator progressIndicator) {
        Message message = Message.fromThrowable(pse).withMessageKey("powerShellNotAvailableMessage");
        ButtonAction continueAction = new ButtonAction(Messages.get().dialogButtonContinue(), () -> {
            try {
                BaseConfiguration.getConfig().setPowerShellDisabledTemp(true);
                if (message.isMessageKeyBlacklisted()) {
                    BaseConfiguration.getConfig().setBoolean(Config.Property.disablePowerShellUsage, true);
                }
            } catch (Exception e) {
                // Fehler werden ignoriert
            }
            return true;
        });
        showMessageSwing(message, List.of(continueAction), progressIndicator);
    }

    /**
     * This covers any thread that has no handler of its own. The error is logged at once, and the
     * overlay is built on the FX thread via runLater because UI nodes may only be touched there.
     */
    public static void setDefaultErrorHandler() {
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, final Throwable e) {
                LOGGER.error(Messages.get().unbehandelterFehlerAufgettreten(), e);
                Platform.runLater(() -> {
                    final ButtonAction cancel = new ButtonAction(Messages.get().dialogButtonCancel(), new IExecutable() {
                        @Override
                        public boolean execute() {
                            try {
                                // screenController stays null until startApplication assigns it,
                                // so an early uncaught error ends here in a NullPointerException,
                                // which is ignored.
                                screenController.getCurrentScreen().cancelForUnhandledThrowable(e);
                            } catch (NullPointerException e) { // NOSONAR
                                // ok, es gibt keinen Screen
                            }
                            return true;
                        }
                    }).setCancelAction(true).setDefaultAction(true);

                    UiState.showMessageInOverlay(Message.fromThrowable(e), cancel);
                });
            }
        });
    }

    /**
     * A null exception shows nothing. Otherwise the error is logged and the dialog offers only a
     * quit button that calls System.exit(1), which skips the lock-file cleanup in exit().
     */
    public static void showExceptionSwing(final Exception exception, ProgressIndicator progressIndicator) {
        if (exception != null) {
            LOGGER.error("Initialisierung fehlgeschlagen", exception);
            final ButtonAction closeAction = new ButtonAction(Messages.get().dialogButtonQuit(), () -> {
                System.exit(1);
                return true;
            });
            showMessageSwing(Message.fromThrowable(exception), List.of(closeAction), progressIndicator);
        }
    }

    /**
     * This method blocks the calling thread until the frame is hidden, by polling every 100 ms.
     * Nothing is shown when the message is null or shouldShow() is false. The window's close
     * button does nothing, so the frame has to be hidden by some other means.
     */
    public static void showMessageSwing(final Message message, List<ButtonAction> buttonActions, ProgressIndicator progressIndicator) {
        if (message != null && message.shouldShow()) {
            GenericMessagePanel messagePanel = new GenericMessagePanel();
            messagePanel.setMessage(message, buttonActions);

            JFrame frame = new JFrame("NorriviaAuthenticator");

            // The frame is excluded from application-modal dialogs, so other modal windows cannot
            // block it.
            frame.setModalExclusionType(Dialog.ModalExclusionType.APPLICATION_EXCLUDE);

            frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
            frame.getContentPane().add(messagePanel);
            try {
                // The logo is optional. If it is missing or cannot be read, only an error is
                // logged and the dialog still appears.
                frame.setIconImage(new ImageIcon(MainApp.class.getResourceAsStream("/images/authenticator_logo.png").readAllBytes()).getImage());
            } catch (Exception e) {
                LOGGER.error("Logo nicht gefunden", e);
            }
            frame.setResizable(false);
            // The splash progress indicator is hidden so that it does not cover the dialog.
            if (progressIndicator != null) {
                progressIndicator.setVisible(false);
            }
            frame.setVisible(true);

            // Packing sizes the frame to the message panel before the configured position is
            // applied.
            frame.pack();

            handleDisplayPosition(frame);

            frame.setAlwaysOnTop(true);
            // The frame stays on top only for one second. This brings it to the front without
            // pinning it above other windows.
            ThreadHelper.invokeLater(() -> frame.setAlwaysOnTop(false), Duration.ofSeconds(1));

            while (frame.isVisible()) {
                ThreadHelper.sleep(100);
            }
        }
    }

    /**
     * The method returns true if the point lies inside the visual bounds of at least one screen.
     * It still loops over every screen so that each one is logged. For example, with two screens
     * and a point only on the second, it logs "outside" for screen 1 and "inside" for screen 2,
     * and returns true.
     */
    public static boolean checkScreenPosition(Double x_position, Double y_position) {
        int ScreenNumber = 0;
        boolean EAonScreen = false;
        try {
            for (Screen src : Screen.getScreens()) {
                ScreenNumber++;
                if (!src.getVisualBounds().contains(x_position, y_position)) {
                    LOGGER.debug("Bildschirm " + ScreenNumber + " (" + src.toString() + ") NorriviaAuthenticator Fenster-Position ausserhalb des Bildschirms");
                } else {
                    EAonScreen = true;
                    LOGGER.debug("Bildschirm " + ScreenNumber + " (" + src.toString() + ") NorriviaAuthenticator Fenster-Position innerhalb des Bildschirms");
                }
            }
            LOGGER.info("Anzahl Bildschirme: " + ScreenNumber);
        } catch (NumberFormatException ex) {
            LOGGER.error("Ungültige Werte für [windows_pos_x=" + x_position + "] und [window_pos_y=" + y_position + "] in der Konfiguration gefunden: " + ex.getMessage(), ex);
        }
        return EAonScreen;
    }

    /**
     * Order matters here. The port is fixed before the lock file and the server use it, and
     * UiState is initialized before startServer, whose alerts go through UiState.
     */
    private void startApplication(Stage stage, ProgressIndicator progressIndicator) throws JSONException {
        // With implicit exit off, closing the last window does not stop the JavaFX runtime, so the
        // app can keep running minimized. Shutdown goes through exit().
        Platform.setImplicitExit(false);
        stage.getIcons().add(new Image(this.getClass().getResourceAsStream("/images/authenticator_logo.png")));
        try {
            // An unknown minimize mode throws a RuntimeException, which this IOException catch
            // does not handle.
            addMinimizeStageBehavior(stage);
        } catch (IOException e) {
            LOGGER.error("Fehler beim addMinimizeStageBehavior: " + e.getMessage(), e);
        }
        LOGGER.info("Version: " + BaseConfiguration.getConfig().getAppVersionWithVersionInfo());
        if (StringUtils.isNotBlank(BaseConfiguration.getConfig().getEaReleaseCandidate())) {
            LOGGER.info("RC: " + BaseConfiguration.getConfig().getEaReleaseCandidate());
        }
        String string = ManagementFactory.getRuntimeMXBean().getName();
        // The runtime name is split at "@" and the first part is parsed as the process id. For
        // example, "4711@host" gives 4711. A name without a number there makes parseInt throw.
        string = string.split("@")[0];
        int pid = Integer.parseInt(string);

        setPort(getInternalServerPort(BaseConfiguration.getConfig()));

        // The lock file holds JSON such as {"PID":4711,"Port":5000}. It is read by the
        // running-instance check when a later process starts.
        JSONObject lock = new JSONObject();
        lock.put("PID", pid);
        lock.put("Port", port);

        try (FileWriter file = new FileWriter(LOCK_FILE)) {
            file.write(lock.toString());
            LOGGER.info(".lock Datei gesetzt unter [" + LOCK_FILE + "] mit folgendem Inhalt [" + lock.toString() + "]");
            file.flush();
            file.close();
        } catch (IOException e) {
            // A failed write is only logged, so startup continues without a lock file.
            LOGGER.error("Konnte .lock Datei nicht unter [" + LOCK_FILE + "] mit folgendem Inhalt [" + lock.toString() + "] setzen: " + e.getMessage(), e);
        }

        // This uses the crypto and portal created in loadConfig, so loadConfig has to run first.
        AuthenticatorConfiguration.initAuthenticatorConfiguration(BaseConfiguration.getConfig(), crypto, portal, new SystemHelper());
        resourceBundle = loadResourceBundle();

        screenController = new ScreensController(stage, portal, BaseConfiguration.getConfig(), resourceBundle, getHostServices());

        // Setting min, max and preferred width to the same value fixes the layout width at
        // SCENE_WIDTH pixels.
        screenController.setMaxWidth(SCENE_WIDTH);
        screenController.setMinWidth(SCENE_WIDTH);
        screenController.setPrefWidth(SCENE_WIDTH);

        Scene scene = new Scene(screenController);
        stage.setScene(scene);
        stage.sizeToScene();

        // This routes URL opening through JavaFX host services so that other code can open links
        // without a reference to the Application.
        AuthenticatorConfiguration.getSystemHelper().setUrlOpener(getHostServices()::showDocument);

        handleDisplayPosition(stage);

        stage.setTitle("NorriviaAuthenticator");
        stage.setResizable(false);
        progressIndicator.setVisible(false);
        // show() is posted to the FX thread instead of being called directly. The screen setup
        // below continues while it is pending.
        Platform.runLater(stage::show);

        // The returned main screen is passed to startServer so that a server failure can set its
        // status label.
        final ControlledScreen mainScreen = screenController.setScreen(ScreenSpec.MAIN);

        // Wenn noch kein Token gewählt ist
        if (BaseConfiguration.getConfig().getCurrentToken() == null) {
            LOGGER.warn("Kein Token Konfiguriert!");
        }
        UiState.initialize(screenController, stage);

        // Starte Server
        startServer(crypto, BaseConfiguration.getConfig(), mainScreen);

        autoUpdaterThread = new AutoUpdaterThread(BaseConfiguration.getConfig(), portal);
        autoUpdaterThread.start();

        // Unter Linux Hinweis/Hilfe zu PCSC anzeigen wenn benötigt
        if (os.isLinux()) {
            LinuxHelper linuxHelper = new LinuxHelper();
            // This runs only on Linux and receives the screen controller so that it can show its
            // notice in the UI.
            linuxHelper.checkLibPCSCdExists(screenController);
        }

        cleanupDeprecatedFiles();

        showInfo();
    }

    public static void showInfo() {
    }

    /**
     * A warning is shown only while PowerShell is disabled. If PowerShell is enabled, the message
     * key is removed from the blacklist, so a later disable will show the warning again.
     */
    private static void showPowerShellInactiveMessage() {
        Message message = new Message().withText(Messages.get().m_powerShellInactive()).withMessageType(MessageType.WARNING).withMessageKey("powerShellUsageDisabled");
        if (getConfig().isPowerShellDisabled()) {
            getMainContainer().showMessageInOverlay(message, new ButtonAction(Messages.get().dialogButtonConfirm(), () -> {
                LOGGER.info("Benutzer nimmt deaktivierte PowerShell zur Kenntnis.");
                return true;
            }));
        } else {
            message.removeKeyFromBlacklist();
        }
    }

    /**
     * Old fingerprint files are found by a version-number name pattern in the user directory. The
     * current one is skipped, using a case-insensitive comparison with actualFingerprintFilename.
     * Fixed .pem files in the installation and user directories are also removed. Failed deletions
     * are only logged.
     */
    public static void cleanupDeprecatedFiles() {
        List<File> deprecatedFiles = new ArrayList<>();

        FilePattern filePattern = new FilePattern(FileHelper.getNorriviaAuthenticatorUserDirectory(), "ElsterAuthenticator_\\d{2}\\.\\d{1,2}\\.\\d{1,2}");
        for (final File fingerprint : filePattern.getFiles()) {
            if (!fingerprint.getName().equalsIgnoreCase(actualFingerprintFilename)) {
                deprecatedFiles.add(fingerprint);
            }
        }
        deprecatedFiles.add(new File(FileHelper.getInstallationDirectory(), "MeinNorrivia.pem"));
        deprecatedFiles.add(new File(FileHelper.getNorriviaAuthenticatorUserDirectory(), "MeinNorrivia.pem"));

        // Only files that exist are kept, so the log line about empty results refers to files
        // actually found. peek logs each remaining file.
        List<File> deprecatedExistingFiles = deprecatedFiles.stream().filter(File::exists).peek(f -> LOGGER.debug("Prüfe Datei: " + f.getAbsolutePath())).collect(Collectors.toList());

        if (deprecatedExistingFiles.isEmpty()) {
            LOGGER.debug("Es wurden keine veralteten Daten bereinigt.");
        } else {
            for (File deprecatedFile : deprecatedExistingFiles) {
                if (deprecatedFile.exists()) {
                    if (FileHelper.delete(deprecatedFile)) {
                        LOGGER.debug("Veraltete Datei \"" + deprecatedFile.getAbsolutePath() + "\" wurde entfernt.");
                    } else {
                        LOGGER.error("Die veraltete Datei \"" + deprecatedFile.getAbsolutePath() + "\" konnte nicht entfernt werden.");
                    }
                }
            }
        }
    }

    /**
     * Both coordinates must be present and non-empty. Otherwise the stage keeps its default
     * placement. For example, "100.5" and "200" move the stage to (100.5, 200) only if that point
     * lies on some screen.
     */
    private void handleDisplayPosition(Stage stage) {
        String x = BaseConfiguration.getConfig().get(Property.window_pos_x);
        String y = BaseConfiguration.getConfig().get(Property.windows_pos_y);

        if (x != null && y != null) {
            try {
                if (!x.isEmpty() && !y.isEmpty()) {

                    Double xd = Double.parseDouble(x);
                    Double yd = Double.parseDouble(y);

                    if (checkScreenPosition(xd, yd)) {
                        stage.setX(xd);
                        stage.setY(yd);
                    } else {
                        LOGGER.error("NorriviaAuthenticator Fenster-Position (" + x + "  x  " + y + ") ausserhalb aller Bildschirme!");
                    }
                }
            } catch (NumberFormatException ex) {
                LOGGER.error("Fehler beim Setzen der EA Position: " + ex.getMessage(), ex);
            }
        }
    }

    /**
     * This is the Swing version of the stage method above, with the same checks. Here the
     * coordinates are truncated to int, so "100.9" becomes x 100.
     */
    private static void handleDisplayPosition(Window window) {
        Config localConfig = getConfig();
        String x = localConfig.get(Property.window_pos_x);
        String y = localConfig.get(Property.windows_pos_y);

        if (x != null && y != null) {
            try {
                if (!x.isEmpty() && !y.isEmpty()) {

                    Double xd = Double.parseDouble(x);
                    Double yd = Double.parseDouble(y);

                    if (checkScreenPosition(xd, yd)) {
                        window.setLocation(xd.intValue(), yd.intValue());
                    } else {
                        LOGGER.error("NorriviaAuthenticator Fenster-Position (" + x + "  x  " + y + ") ausserhalb aller Bildschirme!");
                    }
                }
            } catch (NumberFormatException ex) {
                LOGGER.error("Fehler beim Setzen der EA Position: " + ex.getMessage(), ex);
            }
        }
    }

    @SuppressWarnings("squid:S2095")
    private void loadConfig() {
        initLogging(getConfig());
        portal = PortalFactory.buildPortal(getConfig());
        expectedUrls = generateExpectedPortalUrls(portal);
        crypto = new EsiclCrypto(getConfig());
    }

    public static EsiclCrypto getEsiclCrypto() {
        return crypto;
    }

    /**
     * The handler is chosen by the configured minimize mode and constructed with the stage, and
     * the instance is not stored.
     */
    private void addMinimizeStageBehavior(Stage stage) throws IOException {
        MinimizeMode minimizeMode = EaFeatures.getMinimizeMode();

        if (MinimizeMode.TRAY.equals(minimizeMode)) {
            new TrayIconHandler(stage);
        } else if (MinimizeMode.DOCK.equals(minimizeMode)) {
            new DockHandler(stage);
        } else if (MinimizeMode.TASKBAR.equals(minimizeMode)) {
            new TaskbarHandler(stage);
        } else {
            throw new RuntimeException("Unknown minimize mode: " + minimizeMode);
        }
    }

    @SuppressWarnings("squid:S2095")
    void startServer(EsiclCrypto crypto, Config config, ControlledScreen mainScreen) {
        try {
            AuthServer as = new AuthServer(port, crypto);
            as.startServer();

            int defaultPort = getDefaultPort();
            if (port != defaultPort && config.isStartMultiSessionNotificationServer()) {
                multiSessionNotificationServer.start(defaultPort);
            }
        } catch (ServerStartupFailedException e) {
            // A BindException as the cause means the port is taken. The alert then names the port
            // instead of showing the generic web server error.
            if (e.getCause() instanceof BindException) {
                LOGGER.error(e.getMessage(), e);
                alertAndExit(port);
            } else {
                String msg = "FATAL: Dienst konnte nicht gestartet werden.\n" + e.getMessage();
                LOGGER.error(msg, e);
                mainScreen.getStatusLabel().setMessage(new Message().withText(Messages.get().error_506001000()).withMessageType(MessageType.ERROR));
                alertAndExit(Messages.get().internerWebserverFehler());
            }
        }
    }

    public static int getPort() {
        return port;
    }

    public static void setPort(int port) {
        MainApp.port = port;
    }

    /**
     * On Windows Server, the next free port from a fixed range is used. On other systems, the
     * configured http_port is used. A null result from the port finder throws here.
     */
    private int getInternalServerPort(Config config) {
        Integer port = null;

        if (os.isWindowsServer()) {
            port = new FreePortFinder(Constants.getWTS_PORT_FROM(), Constants.getWTS_PORT_TO()).getNextFreePort();
        } else {
            port = getDefaultPort();
        }

        LOGGER.info("Setze internen Server Port auf: " + port);
        if (port == null) {
            LOGGER.debug("Es konnte kein freier Server Port ermittelt werden.");
            throw new RuntimeException("Es konnte kein freier Server Port ermittelt werden.");
        }
        String msg = String.format("Port %s wird verwendet", port);
        LOGGER.debug(msg);
        return port;
    }

    /**
     * Only the configured http_port is used. A missing value or a non-integer such as "abc" throws
     * a RuntimeException, so there is no fallback port.
     */
    private int getDefaultPort() {
        int port = 0;
        String param = BaseConfiguration.getConfig().get(Property.http_port);
        if (param == null) {
            throw new RuntimeException("Server Port fehlt in der Konfiguration.");
        }
        try {
            port = Integer.parseInt(param);
        } catch (NumberFormatException ex) {
            LOGGER.error("Server Port [" + param + "] ist kein Integer Wert");
            throw new RuntimeException("Server Port [" + param + "] ist kein Integer Wert");
        }
        return port;
    }

    private void alertAndExit(int ea_port) {
        alertAndExit(Messages.get().portAlreadyInUse() + ": " + ea_port);
    }

    /**
     * The error overlay offers only a quit button, which runs exit(), so the lock file is removed.
     */
    private void alertAndExit(String msg) {
        LOGGER.error(msg);
        final ButtonAction quitAction = new ButtonAction(Messages.get().dialogButtonQuit(), new IExecutable() {
            @Override
            public boolean execute() {
                MainApp.exit();
                return true;
            }
        });
        UiState.showMessageInOverlay(new Message().withText(Messages.get().dialogTitleError()).withDetails(msg).withMessageType(MessageType.ERROR), true, quitAction);
    }

    private void initLogging(Config config) {
        // This reads the debug_logging setting and auto-unboxes it. When true, debug logging is
        // switched on before any other config-dependent setup in loadConfig.
        Boolean debugLogging = config.getBoolean(Property.debug_logging);
        if (debugLogging) {
            LoggingTabController.activateDebugLogging();
        }
    }

    private List<String> generateExpectedPortalUrls(Portal portal) {
        final List<String> expectedUrls = portal.getExpectedUrls();
        LOGGER.info("Erlaubte Mein NORRIVIA URLs: ");
        for (String url : expectedUrls) {
            LOGGER.info(url);
        }
        return expectedUrls;
    }

    /**
     * The German locale is set for the message holder each time this is called. The bundle is read
     * as UTF-8 from the classpath, and an IOException is rethrown as a RuntimeException, which
     * aborts startApplication.
     */
    private ResourceBundle loadResourceBundle() {
        LocaleContextHolderDummy.setLocale(Locale.GERMAN);
        try {
            InputStream inputStream = getClass().getResource(GETBUNDLES_BASENAME).openStream();
            InputStreamReader inputReader = new InputStreamReader(inputStream, StandardCharsets.UTF_8);

            return new PropertyResourceBundle(inputReader);
        } catch (IOException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    public static Config getConfig() {
        return BaseConfiguration.getConfig();
    }

    public Portal getPortal() {
        return portal;
    }

    /**
     * The cleanup steps share one try block, and an IOException there is only logged.
     * Platform.exit and System.exit(0) run either way, so the JVM always ends with status 0.
     */
    public static void exit() {
        try {
            IOUtils.deleteFolderrecursive(f);
            Files.deleteIfExists(Paths.get(LOCK_FILE));
            LOGGER.debug("Lösche das Lock File");

            if (multiSessionNotificationServer != null) {
                multiSessionNotificationServer.stop();
            }
        } catch (IOException e) {
            LOGGER.error("Fehler beim Loeschen des Lock Files: " + e.getMessage(), e);
        }
        Platform.exit();
        System.exit(0);
    }

    public static AutoUpdaterThread getAutoUpdaterThread() {
        return autoUpdaterThread;
    }
}
