package de.norrivia.authenticator.utils;

import de.codecentric.messages.Messages;

import java.awt.Desktop;
import java.awt.desktop.AppReopenedListener;

import javafx.application.Platform;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Funktionen für das verkleinern über MacOS/Linux Dock
 *
 */
public class DockHandler extends AbstractMinimizeHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(DockHandler.class);

    /**
     * Erstellt einen DockHandler.
     *
     * @param stage
     */
    public DockHandler(final Stage stage) {
        super(stage);
        LOGGER.warn(Messages.get().i_systemTrayNichtUnterstuezt());
        LOGGER.info(Messages.get().i_dockUnterstuetzt());
        /*
         * Install an "Application Reopened" listener on the Desktop object,
         * der die Stage wieder anzeigt.
         */
        Desktop.getDesktop().addAppEventListener((AppReopenedListener) e ->
        {
            LOGGER.info(Messages.get().i_anwendungAusDockGeoeffnet());
            Platform.runLater(getStage()::show);
        });
    }

    @Override
    protected boolean getShouldMinimizeCondition() {
        // The window is minimized only while it is showing. A close request for a hidden stage
        // quits the application.
        return getStage().isShowing();
    }

    @Override
    void minimize(final WindowEvent closeEvent) {
        LOGGER.info(Messages.get().i_inDockMinimiert());
        getStage().hide();
        // Consuming the event keeps the stage from closing; it is only hidden.
        closeEvent.consume();
    }


}//class
