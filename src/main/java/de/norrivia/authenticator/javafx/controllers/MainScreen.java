/*
 * Controller for the start screen. It has no PIN field, OK or cancel button, VBox or PIN label, so
 * it returns null for them. On each display it fills the portal selection and keeps both the
 * configured portal and the portal-dependent link texts in step with the choice. It also shows the
 * current token's type and name. It shows or hides the login link, the card test area and the
 * account activation link according to the token and the operating system. The hyperlink handlers
 * mostly mark the clicked link as running and then pass the parent controller to the matching
 * OpenURL method.
 */
package de.norrivia.authenticator.javafx.controllers;

import de.codecentric.messages.Messages;
import de.norrivia.authenticator.conf.Config;
import de.norrivia.authenticator.conf.Constants;
import de.norrivia.authenticator.conf.UserPortal;
import de.norrivia.authenticator.domain.valueobjects.OpenURL;
import de.norrivia.authenticator.javafx.MainApp;
import de.norrivia.authenticator.javafx.ui.NorriviaPasswordField;
import de.norrivia.authenticator.javafx.ui.StatusLabel;
import de.norrivia.authenticator.token.SoftToken;
import de.norrivia.authenticator.token.Token;
import de.norrivia.authenticator.utils.StringUtils;
import de.norrivia.authenticator.utils.UiHelper;

import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Zuständiger Controller fuer den Startbildschirm
 */
public class MainScreen extends AbstractScreen {

    private static final Logger log = LoggerFactory.getLogger(MainScreen.class);

    @FXML
    private StatusLabel statusLabel;
    @FXML
    private Label kontoAktivierungSeparator;
    @FXML
    private Hyperlink kontoAktivierungLabel;
    @FXML
    private Label tokenType;
    @FXML
    private Label tokenName;
    @FXML
    private VBox testCard;
    @FXML
    private Hyperlink loginLink;
    @FXML
    private Label registerQuestion;
    @FXML
    private Hyperlink registerLabel;
    @FXML
    private Hyperlink elsterfitLabel;
    @FXML
    private ComboBox portalComboBox;

    @Override
    public Button getOkButton() {
        return null;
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

    /**
     * Returns false, so this screen does not report that it needs token initialisation.
     */
    @Override
    public boolean requiresTokenInitialisation() {
        return false;
    }

    @FXML
    void openLoginLink() {
        indicateRunning(loginLink);
        OpenURL.openLoginLink(getParentController());
    }

    @FXML
    void openRegistrierungLink() {
        indicateRunning(registerLabel);
        OpenURL.openRegistrierungLink(getParentController());
    }

    @FXML
    void openKontoAktivierungLink() {
        indicateRunning(kontoAktivierungLabel);
        OpenURL.openKontoAktivierungLink(getParentController());
    }

    /**
     * Unlike the other link handlers, this one does not call indicateRunning.
     */
    @FXML
    void openZertwechselLabelLink() {
        OpenURL.openZertwechselLink(getParentController());
    }

    @FXML
    void openNorriviaFitLink() {
        indicateRunning(elsterfitLabel);
        OpenURL.openNorriviaFitLink(getParentController());
    }

    @Override
    public StatusLabel getStatusLabel() {
        return statusLabel;
    }

    /**
     * Left empty because the screen has no inputs of its own.
     */
    @Override
    public void clearInputsAndMessages() {
    }

    @Override
    public void onDisplay() {
        super.onDisplay();
        portalComboBox.setItems(FXCollections.observableArrayList(Constants.getPORTALE().values()));

        portalComboBox.setCellFactory(UiHelper.createCellFactory(UserPortal::getDisplayName));
        // The listener is registered before the value is set from the configuration, so the
        // setValue below already stores the portal and updates the link texts whenever it changes
        // the value.
        portalComboBox.valueProperty().addListener((observable, oldValue, newValue) -> {
            getConfig().setSelectedPortal((UserPortal) newValue);
            updatePortalMessages();
        });
        portalComboBox.setValue(getConfig().getSelectedPortal());
        // The inherited flag for going to the PUK screen is cleared each time the start screen is
        // shown.
        super.geheZumPUKScreen = false;

        final Config config = getParentController().getConfig();
        final Token currentToken = config.getCurrentToken();
        if (tokenType != null && currentToken != null) {
            // Links anzeigen, wenn ein Token konfiguriert ist
            loginLink.setVisible(true);
            registerQuestion.setVisible(true);
            registerLabel.setVisible(true);

            tokenType.setText(currentToken.getDisplayType());
            if (currentToken instanceof SoftToken) {
                SoftToken token = (SoftToken) currentToken;
                // For a soft token the PKCS#12 file name is preferred, so a file certificate.p12
                // is shown as certificate.p12. A missing file or a blank name falls back to the
                // token name.
                if (token.getP12File() != null && StringUtils.isNotBlank(token.getP12File().getName())) {
                    tokenName.setText(token.getP12File().getName());
                } else {
                    tokenName.setText((currentToken.getName()));
                }
            } else {
                tokenName.setText(currentToken.getName());
            }

            // The card test area is shown only when the token's type string equals
            // EXTERNHARDTOKEN.
            if (currentToken.getType().equals("EXTERNHARDTOKEN")) {
                testCard.setVisible(true);
            } else {
                testCard.setVisible(false);
            }

        } else {
            // Without a token, the login link and the test area are hidden, registration stays
            // reachable, and the type label asks for a token to be configured.
            log.debug("Kein Token konfiguriert.");
            testCard.setVisible(false);
            // Link zum Anmelden nicht anzeigen, wenn kein Token in der Config eingetragen ist
            loginLink.setVisible(false);
            registerQuestion.setVisible(true);
            registerLabel.setVisible(true);
            // dem User in das Token-Label mitteilen, dass erst ein Token konfiguriert werden muss
            tokenType.setText("Ein Token muss konfiguriert werden, bevor der Authenticator benutzt werden kann.");
        }

        // Nur fuer Windows Server anzeigen
        if (!MainApp.os.isWindowsServer()) {
            // Outside Windows Server, the activation link and its separator are removed from their
            // HBox rather than hidden. Once removed, the link has no parent, so the null check
            // makes later displays skip this step.
            HBox parent = (HBox) kontoAktivierungLabel.getParent();
            if (parent != null) {
                parent.getChildren().remove(kontoAktivierungSeparator);
                parent.getChildren().remove(kontoAktivierungLabel);
            }
        }

        clearFocus();
    }

    private void updatePortalMessages() {
        // Both texts come from message templates with the selected portal's display name inserted.
        final String displayName = getConfig().getSelectedPortal().getDisplayName();
        loginLink.setText(Messages.get().b_loginMessage(displayName));
        registerQuestion.setText(Messages.get().m_registerQuestion(displayName));
    }

    @Override
    public void cancel() {
    }

    @Override
    public NorriviaPasswordField getNorriviaPasswortField() {
        return null;
    }
}
