/*
 * Modal dialog controller that shows a PUK during registration and reports whether the user
 * confirmed it. openPukPopup loads the dialog from FXML and fills the PUK field, or a placeholder
 * text if there is no PUK. It then lets an optional handler adjust the controller and blocks in
 * showAndWait until the window closes. Its result is the flag set by ok or cancel. OK closes the
 * window only when the acknowledgement checkbox is ticked, and save writes the PUK with a dated
 * header to a text file the user picks.
 */
package de.norrivia.authenticator.javafx.controllers;

import de.norrivia.authenticator.conf.Config;
import de.norrivia.authenticator.conf.Constants;
import de.norrivia.authenticator.javafx.MainApp;
import de.norrivia.authenticator.javafx.exceptions.FailedToSavePukException;
import de.norrivia.authenticator.token.Token;
import de.norrivia.client.shared.RegistrationInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Screen fuer die Anzeige der PUK waehrend der Registrierung.
 */
public class PukScreen implements Initializable {

    private static final Logger log = LoggerFactory.getLogger(PukScreen.class);

    /**
     * FXMLLoader passes this bundle in at initialization, and ok reads its status text from it.
     */
    private ResourceBundle resources;

    @FXML
    private Label statusLabel;

    @FXML
    private CheckBox kenntnisCheckBox;

    @FXML
    private TextField pukField;

    @FXML
    private Button pukOkButton;

    @FXML
    private Button pukSaveButton;

    private Stage stage;
    private AbstractScreen parent;
    /**
     * The flag stays false unless ok succeeds, so closing the window any other way also counts as
     * not continuing the registration.
     */
    private boolean registrierungForfuehren = false;

    public boolean isRegistrierungForfuehren() {
        return registrierungForfuehren;
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        this.resources = resources;
    }

    public void setParent(AbstractScreen parent) {
        this.parent = parent;
    }

    public void setPukField(String puk) {
        pukField.setText(puk);
    }

    public boolean isPukZurKenntnisGenommen() {
        return kenntnisCheckBox.isSelected();
    }

    public void onActionKenntnisCheckBox() {
        // OK stays enabled exactly while the acknowledgement checkbox is ticked.
        if (isPukZurKenntnisGenommen()) {
            pukOkButton.setDisable(false);
        } else {
            pukOkButton.setDisable(true);
        }
    }

    public void setStage(Stage stage) {
        this.stage = stage;
    }

    public void save() {
        log.info("Saving PUK");
        showSaveDialog(pukField.getText());
    }

    public void ok() {
        log.info("ok");
        // The checkbox is checked again here, so OK never confirms without acknowledgement. In
        // that case a message from the bundle is shown and the window stays open.
        if (!kenntnisCheckBox.isSelected()) {
            log.info("Benutzer hat den PUK noch nicht zur Kenntnis genommen.");
            statusLabel.setText(resources.getString("puk.zur.kenntnis.not.checked"));
        } else {
            registrierungForfuehren = true;
            stage.close();
        }
    }

    public void cancel() {
        log.info("Abbruch durch den Benutzer");
        registrierungForfuehren = false;
        stage.close();
    }

    /**
     * Schreibt die PUK in eine Text-Datei und speichert die an einem vom Benutzer gewaehlten Ort
     *
     * @param outputfile die Datei, in die die PUK geschrieben werden soll
     * @param puk        die PUK, die in die Datei geschrieben werden soll
     */
    private void writePukToFile(File outputfile, String puk) {
        PrintWriter out = null;
        try {
            // The file is written in the configured application encoding. A file that cannot be
            // opened, or an unknown encoding, is rethrown as FailedToSavePukException, and the
            // finally block closes the writer whenever it was opened.
            out = new PrintWriter(outputfile, Constants.ENCODING.name());
            String pukInformation = generatePUKMessage(puk);
            out.print(pukInformation);
            out.flush();
            log.info("PUK gespeichert in " + outputfile.getAbsolutePath());
        } catch (FileNotFoundException | UnsupportedEncodingException e) {
            throw new FailedToSavePukException(e);
        } finally {
            if (out != null) {
                out.close();
            }
        }
    }

    /**
     * Generiert die PUK-Nachricht, die in eine Datei gespeichert werden kann.
     *
     * @param puk die PUK, die in die Nachricht eingefuegt werden soll
     * @return die generierte Puk-Nachricht
     */
    private String generatePUKMessage(String puk) {
        // The message is a German header with today's date in the day.month.four-digit-year
        // pattern, then a blank line, then the PUK followed by a newline.
        String pukInformation = "Ihre PUK zur Entsperrung des Sicherheitsticks während der Registrierung an Mein NORRIVIA vom " + LocalDate.now().format(DateTimeFormatter.ofPattern("dd.MM.yyyy", Locale.getDefault())) + ":\n\n";
        pukInformation += puk + "\n";
        return pukInformation;
    }

    private void showSaveDialog(String puk) {
        // A new, never-shown Stage serves only as the owner of the file dialog.
        Stage stage = new Stage();
        File selectedFile = getFilesaveStageAndPredefineOutputfile(stage);
        if (selectedFile != null) {
            log.info("Benutzer speichert seine PUK");
            writePukToFile(selectedFile, puk);
        } else {
            log.info("Benutzer will seine PUK doch nicht in eine Datei speichern.");
        }
    }

    private File getFilesaveStageAndPredefineOutputfile(Stage stage) {
        FileChooser file = new FileChooser();
        file.setTitle("Datei speichern unter...");
        // The suggested name includes the OS user name, so a user admin gets
        // norrivia_puk_admin.txt. A cancelled dialog returns null.
        String filename = "norrivia_puk_" + System.getProperty("user.name") + ".txt";
        file.setInitialFileName(filename);
        return file.showSaveDialog(stage);
    }

    public static boolean openPukPopup(final RegistrationInfo registrationInfo, final ResourceBundle resourceBundle, final AbstractScreen parent, Consumer<PukScreen> handler) {
        final Config config = parent.getParentController().getConfig();
        config.getCurrentToken();
        try {
            final Stage stage = new Stage();
            stage.getIcons().clear();
            stage.getIcons().addAll(MainApp.getMainContainer().getStage().getIcons());
            PukScreen pukScreen = generatePUKScreen(resourceBundle, parent, stage);

            // When the registration info holds no PUK, the field shows the text keine PUK instead,
            // and the current token's name is logged.
            if (registrationInfo.getPuk() != null) {
                pukScreen.setPukField(new String(registrationInfo.getPuk()));
            } else {
                Token token = parent.getConfig().getCurrentToken();
                log.info("Fuer das eingestellte Token (" + token.getName() + ") gibt es keine PUK.");
                String msg = "keine PUK";
                pukScreen.setPukField(msg);
            }

            // The optional handler runs after the field is filled and before the dialog is shown,
            // so it can still adjust the controller.
            if (handler != null) {
                handler.accept(pukScreen);
            }

            // This blocks until the dialog closes; the returned flag then reflects ok, cancel or a
            // plain window close.
            stage.showAndWait();
            return pukScreen.isRegistrierungForfuehren();
        } catch (IOException e) {
            // A failing FXML load surfaces as an unchecked UnsupportedOperationException that
            // carries the cause.
            throw new UnsupportedOperationException("FXML kann nicht geladen werden: " + e.getMessage(), e);
        }
    }

    private static PukScreen generatePUKScreen(final ResourceBundle resourceBundle, final AbstractScreen parent, final Stage stage) throws IOException {
        FXMLLoader fxmlLoader = new FXMLLoader(PukScreen.class.getResource("/fxml/puk.fxml"), resourceBundle);
        Parent root = fxmlLoader.load();
        Scene scene = new Scene(root);
        stage.setScene(scene);
        stage.setTitle(resourceBundle.getString("puk.title"));
        // The dialog is application-modal, so other windows of the application take no input while
        // the PUK is shown.
        stage.initModality(Modality.APPLICATION_MODAL);
        // ein Fenstermanager wie openbox übergeht Größe und Lage beim ersten Anzeigen: danach erneut setzen
        stage.addEventHandler(WindowEvent.WINDOW_SHOWN, event -> Platform.runLater(() -> { stage.sizeToScene(); stage.centerOnScreen(); }));
        // The controller created by the loader receives the stage and the parent before it is
        // returned; ok and cancel need the stage in order to close.
        PukScreen pukScreen = fxmlLoader.getController();
        pukScreen.setStage(stage);
        pukScreen.setParent(parent);
        return pukScreen;
    }
}
