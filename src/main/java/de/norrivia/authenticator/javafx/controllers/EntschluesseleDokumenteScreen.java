/*
 * Lists the downloaded documents and, on "open" or "save", passes the entered PIN to the use case
 * inside a background JavaFX Service. The use case downloads the documents when the screen is
 * enabled, and their file names fill the list view. The task gets the processed documents back and
 * then does one of two things: it writes them into a directory the user picks, or it opens each
 * one in the system default viewer, falling back to the directory dialog if opening fails. The
 * outcome is written into the use case state. An incorrect PIN produces an overlay warning, while
 * per-file errors throw a DecryptFileException that the Service failure handler reports.
 */
package de.norrivia.authenticator.javafx.controllers;

import de.codecentric.messages.Messages;
import de.norrivia.authenticator.domain.configuration.AuthenticatorConfiguration;
import de.norrivia.authenticator.domain.usecases.State;
import de.norrivia.authenticator.domain.usecases.entschluesseln.EntschluesseleDokumenteUseCase;
import de.norrivia.authenticator.domain.valueobjects.validation.ValidationManager;
import de.norrivia.authenticator.domain.valueobjects.validation.ValidationResult;
import de.norrivia.authenticator.domain.valueobjects.validation.ValidationStatus;
import de.norrivia.authenticator.javafx.MainApp;
import de.norrivia.authenticator.javafx.usecases.uistate.UiState;
import de.norrivia.authenticator.server.exceptions.DecryptFileException;
import de.norrivia.authenticator.token.SignaturkarteToken;
import de.norrivia.authenticator.token.Token;
import de.norrivia.authenticator.ui.ButtonAction;
import de.norrivia.authenticator.ui.IExecutable;
import de.norrivia.authenticator.utils.FileHelper;
import de.norrivia.portal.Document;
import de.norrivia.portal.exceptions.PortalConnectionException;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.stage.DirectoryChooser;
import javafx.stage.Stage;

/**
 * Ties the PIN-usage base screen to the decryption use case: getPinUsage and
 * createValidationManager supply the token rule and the validators the base class works with.
 */
public class EntschluesseleDokumenteScreen extends AbstractPinUsageUseCaseScreen<EntschluesseleDokumenteUseCase> {

    @FXML
    private Button saveButton;

    @FXML
    private Label actionSummary;

    @FXML
    private VBox filenamesVBox;

    @FXML
    private ListView<Text> filenamesListView;

    @FXML
    private BorderPane decryptBorderPane;


    /**
     * Shared by all instances. Because goToSaveDocsScreen calls this from the worker task, the
     * dialog is built inside JfxServiceUtil.executeUiChangingAction, whose result is returned. The
     * result is null when the user cancels the dialog.
     */
    private static Supplier<File> directoryChooser = () ->
        JfxServiceUtil.executeUiChangingAction(() -> {
            Stage stage = new Stage();
            DirectoryChooser directoryChooser = new DirectoryChooser();
            directoryChooser.setTitle(Messages.get().directoryChooserTitle());
            String path = MainApp.getConfig().getSavePath();
            File initialDirectory = new File(path);
            // The last saved path is preselected only if it is an existing, writable directory;
            // otherwise the dialog opens at its own default location.
            if (initialDirectory.isDirectory() && initialDirectory.exists() && initialDirectory.canWrite()) {
                directoryChooser.setInitialDirectory(initialDirectory);
            }
            return directoryChooser.showDialog(stage);
        });

    public EntschluesseleDokumenteScreen() {
        super(EntschluesseleDokumenteUseCase.class);
    }

    private Button getSaveButton() {
        return saveButton;
    }

    /**
     * Downloads before building the UI, so an empty download still shows the screen but is flagged
     * as a decrypt error.
     */
    @Override
    public void enable() {
        super.enable();
        EntschluesseleDokumenteUseCase useCase = getUseCase();

        try {
            useCase.download();

            if (useCase.getFileNamesFromDownloadedEncryptedDocuments().size() <= 0) {
                LOGGER.warn("Keine Dokumente beim Download übergeben!");
                useCase.setDecrypt_error(true);
            }

            actionSummary.setText(Messages.get().entschluesseleDokumenteScreenBetreffDateiOeffnen());
            getOkButton().setText(Messages.get().entschluesseleDokumenteScreenButtonOeffnen());
            getSaveButton().setText(Messages.get().entschluesseleDokumenteScreenButtonSpeichern());

            // If every document is plaintext, no PIN is needed, so the password area is disabled
            // and hidden. Otherwise its disabled state follows whether the current token needs a
            // typed PIN for decryption.
            if (useCase.nurKlartextDokumente()) {
                disableNorriviaPasswordField();
                vBox.setVisible(false);
            } else {
                disableUiElementsForSignaturkarten(!getParentController().getToken().requiresPinFieldForDecryption(),
                        pinLabel, vBox, norriviaPasswordField);
                vBox.setVisible(true);
            }

            showFilenamesOfDocumentsInListView();
        } catch (PortalConnectionException e) {
            disable();
            throw e;
        } catch (Exception e) {
            UiErrorHandler.handleUiError(e, this, useCase);
            disable();
            useCase.setDecrypt_error(true);
        }

    }

    @Override
    protected ValidationManager createValidationManager() {
        return ValidationManager.createForDecryptDocuments(this, getUseCase(), norriviaPasswordField,
                passwordEvaluationValidation, useCaseValidation, passwordStatusValidation);
    }

    @Override
    Predicate<Token> getPinUsage() {
        return Token::requiresPinFieldForDecryption;
    }

    @Override
    public void onDisplay() {
        super.onDisplay();
        // Save mirrors OK's disabled state, so validation that enables OK also enables Save.
        getSaveButton().disableProperty().bind(getOkButton().disableProperty());
        // Without a download directory only the "Save" button is shown,
        // otherwise the "Open" button is the default button
        if (!FileHelper.getDownloadDirectory().exists()) {
            ((Pane) getOkButton().getParent()).getChildren().remove(getOkButton());
            getSaveButton().setDefaultButton(true);
        } else {
            getOkButton().setDefaultButton(true);
        }
        setClearExceptionBehavior(getNorriviaPasswortField());
        installCapsLockEventHandler(decryptBorderPane, norriviaPasswordField);
    }

    @SuppressWarnings("WeakerAccess")
    @FXML
    public void save() {
        decrypt_intern(true);
    }

    @SuppressWarnings("WeakerAccess")
    @FXML
    public void open() {
        decrypt_intern(false);
    }

    /**
     * downloadOnly true means save to a chosen directory, false means open in the default viewer.
     * If validation fails, the method stops after the deactivation step and no task is started.
     */
    @SuppressWarnings("WeakerAccess")
    public void decrypt_intern(boolean downloadOnly) {
        performMinimalDeactivationOfAllRegisteredNodes();
        if (validationManager.isValid()) {
            getUseCase().setState(State.PROCESSING_PLEASE_WAIT);
            EntschluesseleDokumenteUseCase useCase = getUseCase();
            String pin = norriviaPasswordField.getPinField().getText();

            if (getConfig().getCurrentToken() instanceof SignaturkarteToken) {
                LOGGER.debug("Dokument Speichern mittels Signaturkarte");
            }
            clearMessage();

            Service<Void> service = new Service<Void>() {

                @Override
                protected Task<Void> createTask() {
                    return new Task<Void>() {

                        // Copied each time a task is created, so a restarted Service gets its own
                        // PIN array.
                        final char[] pinChars = pin.toCharArray();
                        @Override
                        protected Void call() throws Exception {
                            updateMessage(Messages.get().entschluesseleDokumenteStart());

                            // Dokumente entschlüsseln
                            List<Document> decryptedDocuments = useCase.handleDownloadedDocuments(pinChars, downloadOnly);

                            updateMessage(Messages.get().entschluesseleDokumenteDokumenteSpeichern());

                            // Derived from the per-file error list, not from the decrypt_error
                            // flag set in enable.
                            boolean errorOnDecrypt = !useCase.getDecrypt_files_error().isEmpty();

                            // Set before any dialog or viewer appears; the branches below replace
                            // it with PROCESSING, SUCCESS or a cancel state.
                            getUseCase().setState(de.norrivia.authenticator.domain.usecases.State.WAITING_FOR_USER);

                            // Dokumente speichern (nicht öffnen)

                            if (downloadOnly) {
                                getUseCase().setState(de.norrivia.authenticator.domain.usecases.State.PROCESSING(Messages.get().entschluesseleDokumenteDokumenteSpeichern()));
                                goToSaveDocsScreen(decryptedDocuments, errorOnDecrypt, state -> getUseCase().setState(state));
                            } else {
                                // Dokumente entschlüsseln und öffnen
                                if (!errorOnDecrypt) {
                                    // Nothing is opened when any file failed; that case reaches
                                    // the error branch further down.
                                    LOGGER.info("Es wurden {} Dokumente zum Öffnen vorgesehen.", decryptedDocuments.size());
                                    boolean openFailed = false;
                                    for (Document doc : decryptedDocuments) {
                                        try {
                                            AuthenticatorConfiguration.getSystemHelper().openFileInDefaultViewer(doc.getFile());
                                        } catch (IOException | UnsupportedOperationException e) {
                                            LOGGER.warn("Datei konnte nicht geöffnet werden: " + e.getMessage(), e);
                                            // The first file that cannot be opened sends all
                                            // documents to the save dialog and stops the loop, so
                                            // SUCCESS is set only if every file opened.
                                            goToSaveDocsScreen(decryptedDocuments, errorOnDecrypt, state -> getUseCase().setState(state));
                                            openFailed = true;
                                            break;
                                        }
                                    }
                                    if (!openFailed) {
                                        getUseCase().setState(de.norrivia.authenticator.domain.usecases.State.SUCCESS(Messages.get().entschluesseleDokumenteEnde()));
                                    }
                                }
                            }

                            // Nach dem Speichern oder Öffnen der Datei(n)
                            useCase.beendenNachAbspeichern();
                            // Runs after saving or opening, whatever its outcome, and before the
                            // result checks below.
                            AuthenticatorConfiguration.getCrypto().updatePin(pin);
                            // An incorrect PIN takes precedence over file errors. It shows a
                            // warning and lets the task end normally. For documents a.pdf and
                            // b.pdf, the list inserted into the message is "a.pdf\nb.pdf\n".
                            if (useCase.isPinIncorrectFlag()) {
                                String allDecryptedFiles = "";
                                for (Document decryptedDocument : decryptedDocuments) {
                                    allDecryptedFiles += decryptedDocument.getFilename() + "\n";
                                }
                                String msg = String.format(Messages.get().m_falschePIN_DateienKonntenNichtEntschluesseltWerden(), allDecryptedFiles);
                                useCaseValidation.setValidationResult(ValidationResult.of(ValidationStatus.NON_BLOCKING_WARN, msg));
                                showMessageInOverlay(new Message()
                                        .withText(msg)
                                        .withMessageType(MessageType.WARNING)
                                        .withShowDiagnostics(true), true, true);
                            } else if (errorOnDecrypt) {
                                // The error state and exception are stored on the use case before
                                // throwing, so the failure handler can read them.
                                String fileList = getListOfFiles(useCase.getDecrypt_files_error());
                                String errMsg = Messages.get().decrpytFailedWithFilenames(fileList,
                                        getConfig().getFaqUrl());
                                DecryptFileException exception = new DecryptFileException(errMsg);
                                useCase.setState(de.norrivia.authenticator.domain.usecases.State.CANCELED_BY_ERROR(errMsg));
                                useCase.setException(exception);
                                throw exception;
                            }
                            return null;
                        }

                    };
                }

            };

            bindServiceMessages(service);

            // A task can finish normally while the use case still holds an exception; that case is
            // routed to the same handler as a failure.
            service.setOnSucceeded(event -> {
                if (getUseCase().hasException()) {
                    getDefaultOnFailed().handle(event);
                } else {
                    unbindServiceMessagesAndProgress(service);
                    // The finished icon appears only when neither a decrypt error nor an incorrect
                    // PIN was recorded.
                    if (!useCase.isDecrypt_error() && !useCase.isPinIncorrectFlag()) {
                        this.showFinishedIcon();
                    }
                }
            });
            service.setOnFailed(getDefaultOnFailed());
            service.start();
        }
    }


    /**
     * Newline-separated with no trailing newline; an empty list yields an empty string.
     */
    private String getListOfFiles(List<Document> documents) {
        return documents.stream()
                .map(Document::getFilename)
                .collect(Collectors.joining("\n"));
    }

    /**
     * Runs on the worker thread. A null directory means the user cancelled, which becomes
     * CANCELED_BY_USER through statusStrategy.
     */
    private void goToSaveDocsScreen(List<Document> documentsAfterDecryption, boolean errorOnDecrypt,
                                    Consumer<State> statusStrategy) throws IOException {

        File selectedDirectory = directoryChooser.get();

        if (selectedDirectory != null) {

            // Every document is checked first, so one existing regular file blocks the whole save
            // and nothing is written. An existing directory with the same name does not count.
            boolean exists = false;
            for (Document doc : documentsAfterDecryption) {
                File f = new File(selectedDirectory, doc.getPersistentFilename(selectedDirectory));
                if (f.exists() && !f.isDirectory()) {
                    exists = true;
                }
            }

            if (!exists) {
                // Remembered only when saving goes ahead, so the next dialog starts in this
                // directory.
                MainApp.getConfig().setSavePath(selectedDirectory.getAbsolutePath());
                for (Document doc : documentsAfterDecryption) {
                    doc.saveContentToPersistentFile(selectedDirectory);
                }
                // With decrypt errors, no SUCCESS is set here and the caller's error handling
                // decides the state.
                if (!errorOnDecrypt) {
                    statusStrategy.accept(State.SUCCESS(Messages.get().saveSuccessful()));
                }
            } else {
                // Minimising is blocked while the warning waits for the user. The button clears
                // the block and repeats the whole choose-and-check cycle on a new thread, so the
                // button handler returns at once.
                getUseCase().setIconifyBlocked(true);
                ButtonAction okBtn = new ButtonAction("Neues Verzeichnis auswählen", new IExecutable() {
                    @Override
                    public boolean execute() {
                        new Thread(() -> {
                            try {
                                getUseCase().setIconifyBlocked(false);
                                goToSaveDocsScreen(documentsAfterDecryption, errorOnDecrypt, statusStrategy);
                            } catch (IOException e) {
                                return;
                            }
                        }).start();
                        return true;
                    }
                });
                // Warning must be shown explicitly on the JFX-Thread
                Platform.runLater(new FutureTask<>(() -> {
                    String plainText = Messages.get().fileExists();
                    UiState.showMessageInOverlay(new Message().withText(plainText).withMessageType(MessageType.WARNING),
                            new ButtonAction[]{okBtn});
                    // Restore the app window
                    MainApp.getMainContainer().getStage().setIconified(false);
                    return true;
                }));

            }

        } else {
            statusStrategy.accept(State.CANCELED_BY_USER(Messages.get().entschluesseleDokumenteAbgebrochen()));
        }
    }

    /**
     * Wraps each file name in its own Text node; the list stays scrollable through
     * setMouseTransparent(false) but is skipped in keyboard focus traversal.
     */
    private void showFilenamesOfDocumentsInListView() {
        List<String> filenames = getUseCase().getFileNamesFromDownloadedEncryptedDocuments();

        ObservableList<Text> data = FXCollections.observableArrayList();

        for (String filename : filenames) {
            Text text = new Text(filename);
            data.add(text);
        }
        filenamesListView.setItems(data);
        filenamesListView.setVisible(true);
        filenamesListView.setEditable(false);
        filenamesListView.setMouseTransparent(false);
        filenamesListView.setFocusTraversable(false);

        filenamesVBox.setVisible(true);
    }

}
