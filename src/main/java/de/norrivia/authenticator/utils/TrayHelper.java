/*
 * Sets up mouse behavior for a tray icon. Windows and macOS use mouse-listener code paths, while
 * other systems use AWT's native popup menu and action listener. On macOS, clicks are also counted
 * here: each press adds a TimerTask to a per-button list, and the task removes itself 300 ms
 * later. The list size is then the number of presses in the last 300 ms. Double-left and
 * single-right detection read that count on macOS and MouseEvent.getClickCount elsewhere. On
 * macOS, optionallyInitiateClickCounter must run before the other setters, since getClickCount
 * looks up the lists it creates; TrayIconHandler calls it first.
 */
package de.norrivia.authenticator.utils;

import de.norrivia.authenticator.token.OS;

import java.awt.Frame;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.PopupMenu;
import java.awt.TrayIcon;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.function.Predicate;

import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TrayHelper {
    private static final Logger LOGGER = LoggerFactory.getLogger(TrayHelper.class);

    /**
     * Static and shared by all tray icons, keyed by button number. Vector is used because timer
     * threads remove entries while the AWT event thread adds and reads them.
     */
    private static final Map<Integer, List<TimerTask>> clicks = new HashMap<>();

    public static void optionallyInitiateClickCounter(TrayIcon trayIcon) {
        if (isClickCountHackNeeded()) {
            LOGGER.debug("ClickCounter initialisiert.");

            clicks.put(MouseEvent.BUTTON1, new Vector<>());
            clicks.put(MouseEvent.BUTTON2, new Vector<>());
            clicks.put(MouseEvent.BUTTON3, new Vector<>());

            trayIcon.addMouseListener(new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent e) {
                    TimerTask timerTask = new TimerTask() {
                        @Override
                        public void run() {
                            clicks.get(e.getButton()).remove(this);
                        }
                    };
                    // Each press gets its own Timer, so every expiry runs on a separate timer
                    // thread.
                    new Timer().schedule(timerTask, 300);
                    // Example: two left presses 100 ms apart leave a list size of 2 when the
                    // second click is delivered, which counts as a double click. A press 500 ms
                    // later finds a size of 1 again.
                    clicks.get(e.getButton()).add(timerTask);
                }
            });
        }
    }


    private static boolean isClickCountHackNeeded() {
        return OS.detect().isMacOS();
    }

    private static boolean isMouseListenerPopupNeeded() {
        return OS.detect().isWindowsFamily() || OS.detect().isMacOS();
    }

    private static boolean isDoubleClickHackNeeded() {
        return OS.detect().isWindowsFamily() || OS.detect().isMacOS();
    }

    private static boolean isDoubleLeftClicked(MouseEvent mouseEvent) {
        return isClicked(mouseEvent, SwingUtilities::isLeftMouseButton, 2);
    }

    private static boolean isSingleRightClicked(MouseEvent mouseEvent) {
        return isClicked(mouseEvent, SwingUtilities::isRightMouseButton, 1);
    }

    /**
     * Consumed events are skipped, so a click already handled by one listener, which consumes it,
     * does not also trigger the other.
     */
    private static boolean isClicked(MouseEvent mouseEvent, Predicate<MouseEvent> clickFunction, int clickCount) {
        return mouseEvent != null
                && !mouseEvent.isConsumed()
                && clickFunction.test(mouseEvent)
                && getClickCount(mouseEvent) == clickCount;
    }

    private static int getClickCount(MouseEvent mouseEvent) {
        if (isClickCountHackNeeded()) {
            return clicks.get(mouseEvent.getButton()).size();
        } else {
            return mouseEvent.getClickCount();
        }
    }

    public static void setPopupMenu(TrayIcon trayIcon, PopupMenu popupMenu) {
        if (isMouseListenerPopupNeeded()) {
            LOGGER.debug("MouseListener-Kontextmenü initialisiert.");

            // PopupMenu.show needs a parent component, so an invisible, zero-size, undecorated
            // utility frame at 0,0 is created to host the menu.
            Frame frame = new Frame("");
            frame.setBounds(0, 0, 0, 0);
            frame.setUndecorated(true);
            frame.setType(Window.Type.UTILITY);
            frame.setVisible(true);
            frame.add(popupMenu);

            trayIcon.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    if (isSingleRightClicked(e)) {
                        e.consume();
                        Point location = MouseInfo.getPointerInfo().getLocation();
                        // Because the frame sits at 0,0, the pointer's screen coordinates can be
                        // used as coordinates relative to the frame.
                        popupMenu.show(frame, location.x, location.y);
                    }
                }
            });
        } else {
            LOGGER.debug("Natives Kontextmenü initialisiert.");
            trayIcon.setPopupMenu(popupMenu);
        }
    }

    public static void setDoubleClickAction(TrayIcon trayIcon, Runnable action) {
        if (isDoubleClickHackNeeded()) {
            LOGGER.debug("MouseListener-HotAction initialisiert.");

            trayIcon.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    if (isDoubleLeftClicked(e)) {
                        e.consume();
                        action.run();
                    }
                }
            });
        } else {
            LOGGER.debug("Native HotAction initialisiert.");

            // On the native path, the platform's own tray activation fires the action instead of a
            // counted double click.
            trayIcon.addActionListener(e -> action.run());
        }
    }
}
