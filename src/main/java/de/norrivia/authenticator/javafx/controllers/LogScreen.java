/*
 * Controller of a log window. At FXML initialization it reads the whole application log file into
 * the text area. Its button handlers save a byte copy of that file to a location the user picks,
 * copy the shown text to the system clipboard, or close the window. closeLog needs the stage to be
 * set through setStage beforehand, and saveLog uses that stage as the owner of its dialog.
 */
package de.norrivia.authenticator.javafx.controllers;

import de.norrivia.authenticator.utils.FileHelper;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.TextArea;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Log-Anzeige
 */
public class LogScreen implements Initializable {

    private static final Logger LOGGER = LoggerFactory.getLogger(LogScreen.class);
    private Stage stage;

    @FXML
    private TextArea outputText;
    /**
     * The timestamp pattern for the suggested file name uses only dashes and underscores as
     * separators.
     */
    private final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss");

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        StringBuffer contents = new StringBuffer();
        BufferedReader bufferedReader = null;
        try {
            bufferedReader = new BufferedReader(new FileReader(FileHelper.getLogFile()));
            int lines = 0;
            String line;
            // Lines are rejoined with the platform line separator, so the shown text uses that
            // separator whatever the file's own line endings are. The line count only feeds the
            // debug message.
            while ((line = bufferedReader.readLine()) != null) {
                contents.append(line).append(System.getProperty("line.separator"));
                lines++;
            }
            LOGGER.debug("Es wurden " + lines + " Zeilen aus dem Log-Datei gelesen um sie anzuzeigen.");
            // The text area is filled later, on the JavaFX application thread, via runLater. A
            // read error leaves the area empty and only prints the stack trace.
            Platform.runLater(() -> outputText.setText(contents.toString()));
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    LOGGER.warn("Could not close BufferedReader: " + e.getLocalizedMessage());
                }
            }
        }
    }

    public void saveLog(ActionEvent actionEvent) {
        FileChooser file = new FileChooser();
        file.setTitle("Datei speichern unter...");
        // The suggested name combines the OS user name and the current time, as
        // norrivia-authenticator_<user>_<yyyy-MM-dd_HH-mm-ss>.log. A cancelled dialog returns
        // null, and then nothing is written.
        String filename = "norrivia-authenticator_" + System.getProperty("user.name")
                + "_" + LocalDateTime.now().format(DATE_TIME_FORMATTER) + ".log";
        file.setInitialFileName(filename);
        final File selectedFile = file.showSaveDialog(stage);
        if (selectedFile == null) {
            LOGGER.debug("Benutzer hat das Speichern der Norrivia-Authenticator Log-Datei abgebrochen.");
        } else {
            saveLogToFile(selectedFile);
        }
    }

    private void saveLogToFile(File outputFile) {
        FileChannel sourceChannel = null;
        FileChannel destChannel = null;
        try {
            sourceChannel = new FileInputStream(FileHelper.getLogFile()).getChannel();
            destChannel = new FileOutputStream(outputFile).getChannel();
            // The file is copied as raw bytes from position 0 up to the source's current size,
            // independent of what the text area shows. Errors are only printed.
            destChannel.transferFrom(sourceChannel, 0, sourceChannel.size());
            sourceChannel.close();
            destChannel.close();
            LOGGER.debug("Log-Datei gespeichert unter: " + outputFile.getAbsolutePath());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void copyLog(ActionEvent actionEvent) {
        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        // This copies the text as shown in the area, which is the snapshot read at initialization
        // rather than the current file contents.
        StringSelection stringSelection = new StringSelection(outputText.getText());
        clipboard.setContents(stringSelection, null);
        LOGGER.debug("Log in Zwischenablage kopiert.");
    }

    public void closeLog(ActionEvent actionEvent) {
        stage.close();
    }

    public void setStage(Stage stage) {
        this.stage = stage;
    }

}
