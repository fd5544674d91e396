/*
 * Shows a modal dialog that asks the user to confirm overwriting their certificates and reports
 * the answer. The static userConfirmedOverwrite creates a new Stage with the main window's icons
 * and loads the FXML with the given resource bundle. createStage then sets the scene, title and
 * modality and wires the controller instance that the loader created. After the optional handler
 * runs, showAndWait blocks until ok or cancel sets userConfirmed and closes the stage. The method
 * then returns that flag. If the window is closed any other way, the flag keeps its default value
 * false.
 */
package de.norrivia.authenticator.javafx.controllers;

import de.norrivia.authenticator.javafx.MainApp;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UeberschreibeZertifikateScreen implements Initializable {

    private static final Logger log = LoggerFactory.getLogger(UeberschreibeZertifikateScreen.class);

    private ResourceBundle resources;

    private Stage stage;

    private AbstractScreen parent;

    /**
     * Starts false, so closing the window without pressing a button counts as a refusal.
     */
    private boolean userConfirmed = false;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        this.resources = resources;
    }

    public void setParent(AbstractScreen parent) {
        this.parent = parent;
    }

    public void setStage(Stage stage) {
        this.stage = stage;
    }

    public void ok() {
        log.info("Benutzer bestätigte die Überschreibung seiner Zertifikaten.");
        userConfirmed = true;
        // Closing the stage lets the blocked showAndWait in userConfirmedOverwrite return, and
        // that method then reads this flag.
        stage.close();
    }

    public void cancel() {
        log.info("Benutzer hat die Aktion (Überschreibe Zertifiakte) abgebrochen");
        userConfirmed = false;
        stage.close();
    }

    public boolean getUserConfirmed() {
        return userConfirmed;
    }

    /**
     * @param handler
     *                Ein Konsument zur Behandlung des UeberschreibeZertifikateScreen. Darf null sein.
     * @return <em>true</em> wenn der Benutzer das Überschreiben bestätigt. <em>false</em> im anderen Fall.
     * @throws UnsupportedOperationException
     *                                       falls die FXML Datei nicht geladen werden kann
     */
    public static boolean userConfirmedOverwrite(ResourceBundle resourceBundle, AbstractScreen parent,
            Consumer<UeberschreibeZertifikateScreen> handler) {
        try {
            Stage stage = new Stage();
            stage.getIcons().clear();
            // The icons are cleared and then copied from the main container's stage, so the dialog
            // shows the same icons as the main window.
            stage.getIcons().addAll(MainApp.getMainContainer().getStage().getIcons());
            FXMLLoader fxmlLoader = new FXMLLoader(UeberschreibeZertifikateScreen.class
                    .getResource("/fxml/UeberschreibeZertifikate.fxml"), resourceBundle);
            Parent root = (Parent) fxmlLoader.load();
            UeberschreibeZertifikateScreen screen = createStage(resourceBundle, parent, root, stage, fxmlLoader);
            // The handler runs after the controller is wired but before the dialog is shown, so it
            // can still change the screen. A null handler is simply skipped.
            if (handler != null) {
                handler.accept(screen);
            }
            // showAndWait blocks until the stage closes. JavaFX only allows this call on the FX
            // application thread.
            stage.showAndWait();
            return screen.getUserConfirmed();
        } catch (IOException e) {
            // A failed FXML load is rethrown unchecked, as documented above. The IOException is
            // kept as the cause.
            throw new UnsupportedOperationException("FXML kann nicht geladen werden: " + e.getMessage(), e);
        }
    }

    private static UeberschreibeZertifikateScreen createStage(ResourceBundle resourceBundle, AbstractScreen parent,
            Parent root, Stage stage, FXMLLoader fxmlLoader) {
        Scene scene = new Scene(root);
        stage.setScene(scene);
        // The bundle must contain the key "ueberschreiben.titel", or getString throws
        // MissingResourceException.
        stage.setTitle(resourceBundle.getString("ueberschreiben.titel"));
        // JavaFX accepts modality only before the stage is first shown, so this must stay ahead of
        // showAndWait.
        stage.initModality(Modality.APPLICATION_MODAL);
        // ein Fenstermanager wie openbox übergeht Größe und Lage beim ersten Anzeigen: danach erneut setzen
        stage.addEventHandler(WindowEvent.WINDOW_SHOWN, event -> Platform.runLater(() -> { stage.sizeToScene(); stage.centerOnScreen(); }));
        // This is the controller instance that the FXMLLoader itself created. The cast requires
        // the FXML's controller to be this class.
        UeberschreibeZertifikateScreen screen = (UeberschreibeZertifikateScreen) fxmlLoader.getController();
        screen.setStage(stage);
        screen.setParent(parent);

        log.info("Wartet auf Bestätigung des Benutzers.");

        return screen;
    }
}
