package de.norrivia.authenticator.utils;

import de.codecentric.messages.Messages;

import java.awt.AWTException;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.List;

import javafx.application.Platform;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import javax.imageio.ImageIO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Steuert das Verhalten des TrayIcons beim Minimieren.
 */
public class TrayIconHandler extends AbstractMinimizeHandler {

    private final SystemTray systemTray;
    private final TrayIcon trayIcon;

    /**
     * Set after the first successful minimize, so the tray notice is shown only once per handler
     * instance.
     */
    private boolean minimizedToTrayOnce = false;

    private static final Logger LOGGER = LoggerFactory.getLogger(TrayIconHandler.class);

    /**
     * Konstruktor, in dem das Verhalten und Aussehen des TrayIcon definiert wird.
     *
     * @param stage Die Aplikationsoberfläche, die sich minimieren lassen soll
     * @throws IOException
     */
    public TrayIconHandler(Stage stage) throws IOException {

        super(stage);

        LOGGER.info(Messages.get().i_systemTrayUnterstuetzt());

        //Define the system tray parameters
        systemTray = SystemTray.getSystemTray();

        // If the resource is missing, getResource returns null and ImageIO.read fails, so the
        // constructor fails too.
        var icon = ImageIO.read(getClass().getResource("/images/authenticator_logo.png"));
        // A temporary TrayIcon is created only to ask the platform for its tray icon size, and the
        // logo is then scaled to that size.
        Dimension dimension = new TrayIcon(icon).getSize();
        var trayIconWidth = dimension.width;
        var trayIconHeight = dimension.height;

        PopupMenu popupMenu = createPopupMenu();
        trayIcon = createTrayIcon(icon, trayIconWidth, trayIconHeight);

        // trayIcon must be assigned before this call, because the listeners are attached to it.
        addBehaviour(popupMenu);

        onShowingTrayIcon();
    }

    @Override
    protected boolean getShouldMinimizeCondition() {
        // Prevents adding the icon to the tray a second time, which SystemTray.add rejects with an
        // exception.
        return !isTrayIconSet();
    }

    /**
     * Minimiert die Anwendung in den SystemTray.
     *
     * @param closeEvent Event, durch den diese Methode aufgerufen wird.
     */
    @Override
    void minimize(WindowEvent closeEvent) {
        try {
            //Minimiere in System Tray
            systemTray.add(trayIcon);
            if (wasNotMinimizedToTrayOnce()) {
                trayIcon.displayMessage(Messages.get().trayHeadline(), Messages.get().trayInformation(), TrayIcon.MessageType.INFO);
                setMinimizedToTrayOnce();
            }
            getStage().hide();

            LOGGER.info(Messages.get().i_inSystemTrayMinimiert());
        } catch (AWTException e) {
            String logmessage = String.format(Messages.get().i_FehlerBeimMinimierenInSystemTray(),
                    e);
            LOGGER.error(logmessage);
        }
    }

    /**
     * Erstellt das Kontextmenü zum TrayIcon.
     */
    private PopupMenu createPopupMenu() {
        PopupMenu popupMenu = new PopupMenu();
        addOpenMenuEintragTrayIcon(popupMenu);
        addExitMenuEintragTrayIcon(popupMenu);
        return popupMenu;
    }


    private TrayIcon createTrayIcon(BufferedImage icon, int trayIconWidth, int trayIconHeight) {
        Image scaledImage = icon.getScaledInstance(
                trayIconWidth, trayIconHeight, Image.SCALE_SMOOTH);
        return new TrayIcon(scaledImage, "NorriviaAuthenticator");
    }

    /**
     * Fügt der Kontextmenü einen Menüeintrag "Öffnen" hinzu.
     *
     * @param popupMenu Das Menü, dem der Eintrag hinzugefügt werden soll.
     */
    private void addOpenMenuEintragTrayIcon(PopupMenu popupMenu) {
        MenuItem open = new MenuItem(Messages.get().trayOpen());
        open.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                LOGGER.info(Messages.get().i_anwendungAusSystemTraygeoeffnet());
                // Menu actions run on the AWT thread, but the stage may only be shown on the
                // JavaFX thread.
                Platform.runLater(() -> getStage().show());
            }
        });
        popupMenu.add(open);
    }

    /**
     * Fügt der Kontextmenü einen Menüeintrag "Beenden" hinzu.
     *
     * @param popupMenu Das Menü, dem der Eintrag hinzugefügt werden soll.
     */
    private void addExitMenuEintragTrayIcon(PopupMenu popupMenu) {
        MenuItem exit = new MenuItem(Messages.get().trayTerminate());
        exit.addActionListener(event -> {
            LOGGER.info(Messages.get().i_ausSystemTrayBeendet());
            close();
        });
        popupMenu.add(exit);
    }

    /**
     * Definiert das Verhalten des TrayIcons durch linkes und rechtes Klicken auf das Programmicon im SystemTray.
     *
     * @param popupMenu Das rechte Klicken zeigt das PopUp-Menü jenes TrayIcons an.
     */
    private void addBehaviour(PopupMenu popupMenu) {
        // Order matters on macOS: the click counter must exist before the popup and double-click
        // listeners count clicks.
        TrayHelper.optionallyInitiateClickCounter(trayIcon);

        TrayHelper.setPopupMenu(trayIcon, popupMenu);

        TrayHelper.setDoubleClickAction(trayIcon, () -> {
            // Openning EA from System Tray
            Platform.runLater(getStage()::show);
            LOGGER.info(Messages.get().i_ausSystemTrayMitDoppelklickGeoeffnet());
        });
    }

    /**
     * Listener, um das Verhalten des TrayIcons beim Öffnen der GUI anzupassen.
     */
    private void onShowingTrayIcon() {
        // Listener, um TrayIcon beim Öffnen der GUI zu entfernen
        getStage().setOnShowing(event -> EventQueue.invokeLater(() -> {
            if (isTrayIconSet()) {
                systemTray.remove(trayIcon);
            }
        }));
    }

    private boolean isTrayIconSet() {
        return List.of(systemTray.getTrayIcons()).contains(trayIcon);
    }

    private boolean wasNotMinimizedToTrayOnce() {
        return !minimizedToTrayOnce;
    }

    /**
     * Merkt sich, dass die Anwendung bereits einmal in den SystemTray minimiert wurde.
     */
    private void setMinimizedToTrayOnce() {
        minimizedToTrayOnce = true;
    }

}
