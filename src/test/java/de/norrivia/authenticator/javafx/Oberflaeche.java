package de.norrivia.authenticator.javafx;

import de.norrivia.authenticator.javafx.ui.NorriviaPasswordField;
import de.norrivia.authenticator.util.ThreadHelper;

import java.time.Duration;

import javafx.scene.Node;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.TextInputControl;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Window;

/**
 * Bedient das laufende Programm wie ein Benutzer: Elemente des aktuellen Bildschirms über ihre fx:id.
 */
final class Oberflaeche {

    private Oberflaeche() {
    }

    /** Wartet, bis der Bildschirm des Anwendungsfalls angezeigt und bereit ist. */
    static void bildschirm(Class<?> bildschirm, String bereitesElement) throws Exception {
        // Both checks run together on the FX thread: the right screen class, and the given element
        // enabled.
        ThreadHelper.waitFor(() -> ThreadHelper.platformAwait(() -> bildschirm.isInstance(MainApp.getMainContainer().getCurrentScreen())
                && !element(bereitesElement).isDisabled()), Duration.ofSeconds(30));
    }

    static Node element(String id) {
        Node bildschirm = MainApp.getMainContainer().getCurrentNode();
        // lookup returns null when the current screen has no node with this id.
        return bildschirm.lookup("#" + id);
    }

    static void eingeben(String id, String text) {
        ThreadHelper.platformAwait(() -> {
            Node feld = element(id);
            // A NorriviaPasswordField wraps its input, so the text goes into the inner PIN field.
            TextInputControl eingabe = feld instanceof NorriviaPasswordField pin ? pin.getPinField() : (TextInputControl) feld;
            eingabe.setText(text);
            // wie beim Tippen: das Loslassen der letzten Taste
            eingabe.fireEvent(new KeyEvent(KeyEvent.KEY_RELEASED, "", "", KeyCode.DIGIT1, false, false, false, false));
            return null;
        });
    }

    /** Klickt, sobald die Eingaben geprüft sind und das Element freigegeben ist. */
    static void klicken(String id) throws Exception {
        // Waits until the element is enabled, then looks it up again in a separate FX call to fire
        // it.
        ThreadHelper.waitFor(() -> ThreadHelper.platformAwait(() -> !element(id).isDisabled()), Duration.ofSeconds(30));
        ThreadHelper.platformAwait(() -> {
            ((ButtonBase) element(id)).fire();
            return null;
        });
    }

    /** Klickt in einem eigenen Fenster (Dialog) mit dem Titel. */
    static void imDialogKlicken(String titel, String... ids) throws Exception {
        // Waits up to 60 seconds for a showing Stage with this title.
        ThreadHelper.waitFor(() -> ThreadHelper.platformAwait(() -> Window.getWindows().stream()
                .anyMatch(w -> w instanceof javafx.stage.Stage s && titel.equals(s.getTitle()) && s.isShowing())), Duration.ofSeconds(60));
        ThreadHelper.platformAwait(() -> {
            Window dialog = Window.getWindows().stream()
                    .filter(w -> w instanceof javafx.stage.Stage s && titel.equals(s.getTitle())).findFirst().orElseThrow();
            // Buttons are fired in the given order, all within one FX call.
            for (String id : ids) {
                ((ButtonBase) dialog.getScene().lookup("#" + id)).fire();
            }
            return null;
        });
    }
}
