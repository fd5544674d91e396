/*
 * Handles a window close by iconifying the stage to the taskbar instead of closing it, as the
 * taskbar variant of AbstractMinimizeHandler.
 */
package de.norrivia.authenticator.utils;

import de.codecentric.messages.Messages;

import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaskbarHandler extends AbstractMinimizeHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(TaskbarHandler.class);

    //* Eventhandler, um beim Schließen der Application
    // die NorriviaAuthenticator-Instanz in die Taskleiste zu minimieren. */

    public TaskbarHandler(Stage stage) {
        super(stage);
    }

    @Override
    protected boolean getShouldMinimizeCondition() {
        // Minimizes only while the stage is not already iconified.
        return !this.getStage().isIconified();
    }

    @Override
    void minimize(WindowEvent closeEvent) {
        LOGGER.info(Messages.get().i_inTaskbarMinimiert());
        this.getStage().setIconified(true);

        // Consuming the close event stops JavaFX from closing the window it just iconified.
        closeEvent.consume();
    }
}
