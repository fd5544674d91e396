/*
 * JavaFX helpers that load an FXML view into a stage with icon and owner-centred placement, and
 * that open a save dialog limited to ZIP files. loadFXML shows the stage, so it has to run on the
 * FX thread, while showSaveZipDialog moves itself onto that thread.
 */
package de.norrivia.authenticator.diagnostics.utils;

import java.io.File;
import java.net.URL;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.stage.Window;

public class UIUtils {

    /**
     * Loads "/fxml/<filename>" and returns its controller through an unchecked cast to C, so a
     * wrong type argument only fails where the caller uses the controller. The stage is shown
     * before its title is set. Any failure is rethrown with the filename in the message.
     */
    public static <C> C loadFXML(Stage stage, String filename, String title, boolean resizable) {
        try {
            URL resource = ResourceHelper.getResource(UIUtils.class, "/fxml/" + filename);
            FXMLLoader fxmlLoader = new FXMLLoader(resource, null);
            Parent content = (Parent) fxmlLoader.load();
            C controller = (C) fxmlLoader.getController();
            stage.getIcons().add(new Image(ResourceHelper.getResourceAsStream(UIUtils.class, "images/authenticator_logo.png")));
            enableCenterOnShowing(stage);
            stage.setScene(new Scene(content));
            stage.setResizable(resizable);

            stage.show();
            stage.setTitle(title);

            return controller;
        } catch (Exception e) {
            throw new RuntimeException("Fehler beim Laden der Datei: " + filename, e);
        }
    }

    /**
     * Applies only to stages with an owner. The owner's centre is computed now, at load time. The
     * onShowing handler hides the stage, and the onShown handler moves it so its centre sits on
     * that point and shows it again. For example, an owner with x=100 and width 800 gives a centre
     * of 500, so a stage 400 wide goes to x=300.
     */
    private static void enableCenterOnShowing(Stage stage) {
        Window primaryStage = stage.getOwner();
        if (primaryStage != null) {
            stage.setOnShowing(ev -> {
                stage.hide();
            });
            double centerXPosition = primaryStage.getX() + primaryStage.getWidth() / 2d;
            double centerYPosition = primaryStage.getY() + primaryStage.getHeight() / 2d;
            stage.setOnShown(ev -> {
                stage.setX(centerXPosition - stage.getWidth() / 2d);
                stage.setY(centerYPosition - stage.getHeight() / 2d);
                stage.show();
            });
        }
    }

    public static void addConsoleAppender() {
    }

    
    /**
     * Returns immediately. The dialog runs later on the FX thread, and fileConsumer is called
     * there only when the user picks a file. A null initialPath keeps the chooser's default
     * directory.
     */
    public static void showSaveZipDialog(Window parent, File initialPath, String initialFileName, Consumer<File> fileConsumer) {
        Platform.runLater(() -> {
            FileChooser fileChooser = new FileChooser();
            fileChooser.setTitle("Ergebnis speichern");
            FileChooser.ExtensionFilter filter = new FileChooser.ExtensionFilter("ZIP-Dateien", "*.zip");
            fileChooser.getExtensionFilters().add(filter);
            fileChooser.setSelectedExtensionFilter(filter);
            if (initialPath != null) {
                fileChooser.setInitialDirectory(initialPath);
            }
            fileChooser.setInitialFileName(initialFileName);
    
            File file = fileChooser.showSaveDialog(parent);
            if (file != null) {
                fileConsumer.accept(file);
            }
        });
    }

}
