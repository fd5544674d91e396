/*
 * Logs an unexpected error and shows its message and stack trace in an error dialog, building the
 * dialog on the Swing event thread whatever thread calls.
 */
package de.norrivia.authenticator.diagnostics.ui;

import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Zeigt unerwartete Fehler des Diagnosewerkzeugs in einem Dialog mit Stacktrace (aus jedem Thread aufrufbar).
 */
public final class ErrorHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(ErrorHandler.class);

    private ErrorHandler() {
    }

    public static void handleException(String message, Throwable throwable) {
        LOGGER.error(message, throwable);
        StringWriter stackTrace = new StringWriter();
        // The trace is rendered on the calling thread; throwable must not be null, since this line
        // dereferences it.
        throwable.printStackTrace(new PrintWriter(stackTrace));
        // Swing components are created and shown only on the event dispatch thread, so the dialog
        // is queued there.
        SwingUtilities.invokeLater(() -> {
            // 20 rows by 80 columns inside a scroll pane, so a long trace scrolls instead of
            // stretching the dialog.
            JTextArea details = new JTextArea(message + "\n\n" + stackTrace, 20, 80);
            details.setEditable(false);
            JOptionPane.showMessageDialog(null, new JScrollPane(details), "Fehler", JOptionPane.ERROR_MESSAGE);
        });
    }
}
