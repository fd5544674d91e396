package de.norrivia.authenticator.utils;

import de.codecentric.messages.Messages;
import de.norrivia.authenticator.conf.Config;
import de.norrivia.authenticator.javafx.MainApp;

import java.util.Objects;

import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstrakte Klasse, die die gemeinsame Logik des minimieren bereit stellt.
 *
 */
public abstract class AbstractMinimizeHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractMinimizeHandler.class);

    private final Stage stage;

    /**
     * Setzt alle gemeinsamen Actions
     *
     * @param stage
     */
    protected AbstractMinimizeHandler(final Stage stage) {
        this.stage = Objects.requireNonNull(stage);
        // The handler is installed once per stage. The lambda runs only on a close request, so the
        // subclass's getShouldMinimizeCondition and minimize are called after construction has
        // finished.
        getStage().setOnCloseRequest(event -> {
            //Minimieren nur, wenn konfiguriert und die konkrete Bedingung erfüllt ist
            if (MainApp.getConfig().isMinimizeInsteadOfClose() && getShouldMinimizeCondition()) {
                // minimize must consume the event itself if the window should stay open; an
                // unconsumed close request still closes the stage in JavaFX.
                minimize(event);
            } else {
                // Both conditions are required to minimize. If the configuration switch is off,
                // every close request ends the application.
                close();
            }
        });
    }

    /**
     * @return {@code true} wenn die konkrete Bedingung zum Minimieren erfüllt ist
     */
    protected abstract boolean getShouldMinimizeCondition();

    /**
     * Schließt die Anwendung komplett und speichert Fensterposition und Konfiguration
     */
    protected void close() {
        Double x = getStage().getX();
        Double y = getStage().getY();

        // The position is stored only if checkScreenPosition accepts it. The configuration is
        // saved in either case before exit.
        if (MainApp.checkScreenPosition(x, y)) {
            MainApp.getConfig().set(Config.Property.window_pos_x, String.valueOf(x));
            MainApp.getConfig().set(Config.Property.windows_pos_y, String.valueOf(y));
        }

        MainApp.getConfig().save();
        LOGGER.info(Messages.get().i_BenutzerHatAnwendungBeendet());
        MainApp.exit();
    }

    public Stage getStage() {
        return stage;
    }

    /**
     * Jeweilige möglichkeiten des minimierens
     *
     * @param closeEvent
     */
    abstract void minimize(WindowEvent closeEvent);
}
