/*
 * Controller screen that lists the documents offered by the decryption use case and runs that use
 * case in a background JavaFX Service, using either the typed password or a signature card. enable
 * fills the list, and onDisplay makes the password field clear error state. ladeAufgabe validates
 * the input, sets the processing state and starts the service. The service's task executes the use
 * case, passes the PIN to the crypto configuration and sets a success state. On success the
 * finished icon is shown; on failure the inherited default handler runs.
 */
package de.norrivia.authenticator.javafx.controllers;

import de.codecentric.messages.Messages;
import de.norrivia.authenticator.domain.configuration.AuthenticatorConfiguration;
import de.norrivia.authenticator.domain.usecases.State;
import de.norrivia.authenticator.domain.usecases.entschluesseln.LadeAufgabenUseCase;
import de.norrivia.authenticator.token.SignaturkarteToken;
import de.norrivia.authenticator.token.Token;

import java.util.List;
import java.util.function.Predicate;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.scene.control.ListView;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Controller für die Entschlüsselung
 */
public class LadeAufgabeScreen extends AbstractPinUsageUseCaseScreen<LadeAufgabenUseCase> {

    private static final Logger log = LoggerFactory.getLogger(LadeAufgabeScreen.class);

    @FXML
    private VBox filenamesVBox;
    @FXML
    private ListView<Text> filenamesListView;

    public LadeAufgabeScreen() {
        super(LadeAufgabenUseCase.class);
    }

    /**
     * This screen decides whether to show a PIN field by the token's decryption requirement, not
     * by the signature requirement that the login screen uses.
     */
    @Override
    Predicate<Token> getPinUsage() {
        return Token::requiresPinFieldForDecryption;
    }

    /**
     * Zeigt die Namen der zum Entschlüsseln zur Verfügung stehenden Dokumente in einer ListView an.
     */
    private void showFilenamesOfDocumentsInListView() {
        // A fresh list is built on every call, so each enable replaces the shown names instead of
        // appending to them. With no names, both the list and its surrounding box are hidden.
        final ObservableList<Text> data = FXCollections.observableArrayList();
        final List<String> filenames = getUseCase().getDocumentNames();
        for (String filename : filenames) {
            final Text text = new Text(filename);
            data.add(text);
        }
        filenamesListView.setItems(data);
        filenamesListView.setVisible(filenames.size() > 0);
        filenamesListView.setEditable(false);
        filenamesListView.setMouseTransparent(false);
        filenamesListView.setFocusTraversable(false);
        filenamesVBox.setVisible(filenames.size() > 0);
    }

    @Override
    public void enable() {
        // The document names are read from the use case only after the inherited enable has run,
        // and they are read again on every enable.
        super.enable();
        // anzuzeigende Liste der zum Entschlüsseln gefundenen Dokumente initialisieren
        showFilenamesOfDocumentsInListView();
    }

    @Override
    public void onDisplay() {
        super.onDisplay();
        setClearExceptionBehavior(getNorriviaPasswortField());
    }

    /**
     * Startet das Laden der Aufgabe mit dem eingegebenen Passwort bzw. der Signaturkarte.
     */
    public void ladeAufgabe() {
        performMinimalDeactivationOfAllRegisteredNodes();
        if (validationManager.isValid()) {
            getUseCase().setState(State.PROCESSING_PLEASE_WAIT);
            // A signature card token needs no typed password, so it proceeds even when the field
            // is empty. Any other token with an empty field returns here without starting the
            // service, after the processing state has already been set.
            if (getConfig().getCurrentToken() instanceof SignaturkarteToken) {
                log.debug("Lade Aufgabe mittels Signaturkarte");
            } else if (norriviaPasswordField.getPinField().getText().length() <= 0) {
                log.warn("Passwort Feld leer: Aktion abgebrochen");
                return;
            }

            resetOnActionStart();
            final LadeAufgabenUseCase useCase = getUseCase();
            Service<Void> service = createService(useCase);
            bindServiceMessages(service);
            service.setOnSucceeded(event -> showFinishedIcon());
            service.setOnFailed(getDefaultOnFailed());
            service.start();
        }
    }

    private Service<Void> createService(LadeAufgabenUseCase uc) {
        // The PIN is read once here and captured by the task, so edits made to the field while the
        // load is running do not reach it.
        final String pin = norriviaPasswordField.getPinField().getText();
        Service<Void> service = new Service<Void>() {

            @Override
            protected Task<Void> createTask() {
                return new Task<Void>() {

                    @Override
                    protected Void call() throws Exception {
                        updateMessage(Messages.get().ladeAufgabeStart());
                        // The PIN reaches the crypto configuration only if execute returns
                        // normally. An exception skips that step and the success state, and the
                        // service then reports failure.
                        uc.execute(pin.toCharArray());
                        AuthenticatorConfiguration.getCrypto().updatePin(pin);
                        getUseCase().setState(de.norrivia.authenticator.domain.usecases.State.SUCCESS(Messages.get().ladeAufgabeEnde()));
                        return null;
                    }
                };
            }
        };
        bindServiceMessagesAndProgress(service);
        return service;
    }
}
