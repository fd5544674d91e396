/*
 * Screen shown while an update download runs. On display, it fills the version, description and
 * security-hint labels from the auto-updater's VersionCheckResult. It binds the progress bar to
 * the download progress and disables the menu button. If no check result is available, it returns
 * early, leaving the labels and the binding untouched and the menu enabled. cancel only closes the
 * overlay, and finalize releases the progress binding.
 */
package de.norrivia.authenticator.javafx.controllers;

import de.codecentric.messages.Messages;
import de.norrivia.authenticator.javafx.MainApp;
import de.norrivia.authenticator.javafx.ui.NorriviaPasswordField;
import de.norrivia.authenticator.javafx.ui.StatusLabel;
import de.norrivia.authenticator.updater.VersionCheckResult;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.VBox;

public class UpdateInfoScreen extends AbstractScreen {

    @FXML
    public StatusLabel statusLabel;

    @FXML
    private ProgressBar progressBar;

    @FXML
    private Label version;

    @FXML
    private Label versionsbeschreibung;

    @FXML
    private Label securityupdate;

    //Abbrechen for System Update Dialog
    @Override
    public void cancel() {
        // Only the overlay is disposed. The download progress binding stays in place.
        disposeOverlay();
    }

    @Override
    public Button getCancelButton() {
        return null;
    }

    @Override
    public VBox getVBox() {
        return null;
    }

    @Override
    public Label getPinLabel() {
        return null;
    }

    @Override
    public NorriviaPasswordField getNorriviaPasswortField() {
        return null;
    }

    @Override
    public Button getOkButton() {
        return null;
    }

    @Override
    public void clearInputsAndMessages() {

    }

    @Override
    public StatusLabel getStatusLabel() {
        return statusLabel;
    }

    @Override
    public boolean requiresTokenInitialisation() {
        // Unlike token-bound screens, this screen reports that it does not need token
        // initialisation.
        return false;
    }

    @Override
    public void onDisplay() {
        // The base class's display logic runs first, including on the early-return path below.
        super.onDisplay();
        try {
            VersionCheckResult jsonForcheckVersion = MainApp.getAutoUpdaterThread().getDownloadInfo().
                    getVersionCheckResult();
            if (jsonForcheckVersion == null) {
                // Without a check result, the labels keep their FXML text and the menu button
                // stays enabled.
                return;
            }
            // The localized message is used as a format pattern with the version as its only
            // argument. A pattern "Version %s" with version "2.1" gives "Version 2.1".
            version.setText(String.format(Messages.get().m_downloadInfo_version(), jsonForcheckVersion.getVersion()));
            versionsbeschreibung.setText(jsonForcheckVersion.getVersionsbeschreibung());
            // The security hint is shown only for security updates. Otherwise the label is set to
            // empty text.
            securityupdate.setText(
                    jsonForcheckVersion.getSecurityupdate()
                            ? Messages.get().m_downloadInfo_securityhint()
                            : "");
            // The bar follows the download's progress property until the binding is released in
            // finalize.
            progressBar.progressProperty().bind(MainApp.getAutoUpdaterThread().getDownloadInfo().progressProperty());
            disableMenuButton();
        } catch (Exception e) {
            // Any failure while reading the update info or filling the labels is rethrown
            // unchecked, with the original exception kept as the cause.
            throw new RuntimeException(e);
        }

    }

    @Override
    protected void finalize() throws Throwable {
        // The binding is released only when the garbage collector finalizes this controller.
        progressBar.progressProperty().unbind();
        super.finalize();
    }

}
