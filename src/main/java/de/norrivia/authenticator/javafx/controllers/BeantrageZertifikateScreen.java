/*
 * Lets the user request certificates: the user enters a PIN twice and, unless the request uses
 * token binding, an activation id and code. A ValidationManager built in onDisplay enables the OK
 * button. Submitting starts a JavaFX Service whose background task does the following steps in
 * order: it checks for existing certificates and asks whether to overwrite them, generates key
 * pairs and PKCS#10 requests, shows a modal PUK popup, then requests the certificates. The two
 * DeferredActions close those modal dialogs when the use case is cancelled from outside. onDisplay
 * must run before a submit, because it creates the validationManager that both the submit handler
 * and the button logic use.
 */
package de.norrivia.authenticator.javafx.controllers;

import de.codecentric.messages.Messages;
import de.norrivia.authenticator.domain.configuration.AuthenticatorConfiguration;
import de.norrivia.authenticator.domain.usecases.State;
import de.norrivia.authenticator.domain.usecases.registrierung.BeantrageZertifikateUseCase;
import de.norrivia.authenticator.domain.valueobjects.validation.ValidationManager;
import de.norrivia.authenticator.javafx.MainApp;
import de.norrivia.authenticator.javafx.exceptions.EmptyPinException;
import de.norrivia.authenticator.javafx.exceptions.PinLengthException;
import de.norrivia.authenticator.javafx.exceptions.PukNichtZurKenntnisGenommenException;
import de.norrivia.authenticator.javafx.exceptions.RegistrierungAbgebrochenException;
import de.norrivia.authenticator.javafx.ui.NorriviaPasswordField;
import de.norrivia.authenticator.javafx.ui.NorriviaProgressBar;
import de.norrivia.authenticator.javafx.ui.StatusLabel;
import de.norrivia.authenticator.javafx.usecases.uistate.UiState;
import de.norrivia.authenticator.token.GdStarSignCryptoUsbToken;
import de.norrivia.authenticator.token.OS;
import de.norrivia.authenticator.ui.ButtonAction;
import de.norrivia.client.shared.RegistrationInfo;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

/**
 * Represents the screen that is presented to the user to request certificates.
 */
public class BeantrageZertifikateScreen extends AbstractUseCaseScreen<BeantrageZertifikateUseCase> {

    @FXML
    private StatusLabel statusLabel;

    @FXML
    private Button submitPinButton;

    @FXML
    private NorriviaPasswordField pinConfirmationPasswordField;

    @FXML
    private Label activationCodeLabel;

    @FXML
    private Label activationIdLabel;

    @FXML
    private TextField activationCode;

    @FXML
    private TextField activationId;

    @FXML
    private NorriviaProgressBar norriviaProgressBar;

    @FXML
    private Button cancelButton;

    @FXML
    private HBox pinHBox;

    @FXML
    private NorriviaPasswordField pinPasswordField;

    /**
     * Created anew on every onDisplay, with either the token-binding or the activation-data field
     * set. It stays null until the screen has been displayed once.
     */
    private ValidationManager validationManager;

    // use DeferredAction to close the UeberschreibeZertifikateScreen once it is available
    private final DeferredAction<UeberschreibeZertifikateScreen> ueberschreibeZertifikateScreenCloser = new DeferredAction<>(
            ueberschreibeZertifikateScreen -> {
                // The dialog may not have been handed over yet when the closer fires, so a null
                // screen means there is nothing to close.
                if (ueberschreibeZertifikateScreen != null) {
                    // close this dialog from within the fx thread
                    Platform.runLater(ueberschreibeZertifikateScreen::cancel);
                }
            });

    // use DeferredAction to close the PukScreen once it is available
    private final DeferredAction<PukScreen> pukScreenCloser = new DeferredAction<>(pukScreen -> {
        // Same guard as above: without a PUK screen there is nothing to close.
        if (pukScreen != null) {
            // close the PUK screen from within the fx thread
            Platform.runLater(pukScreen::cancel);
        }
    });

    // close screens when complete use-case is cancelled
    private final Runnable useCaseCanceledListener = () -> {
        // => invokes closure defined in ueberschreibeZertifikateScreenCloser of this class
        ueberschreibeZertifikateScreenCloser.invoke();

        // => invokes closure defined in pukScreenCloser of this class
        pukScreenCloser.invoke();
    };

    @Override
    public boolean requiresTokenInitialisation() {
        // This screen does its own device and version check in checkTokenIsInitialized instead of
        // going through the base token initialisation.
        return false;
    }

    /**
     * Create the screen.
     */
    public BeantrageZertifikateScreen() {
        super(BeantrageZertifikateUseCase.class);
    }

    @Override
    public Button getOkButton() {
        return submitPinButton;
    }

    @Override
    public Button getCancelButton() {
        return cancelButton;
    }

    @Override
    public VBox getVBox() {
        // This screen has no such VBox, so null is returned.
        return null;
    }

    @Override
    public Label getPinLabel() {
        // This screen has no separate PIN label, so null is returned.
        return null;
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        super.initialize(location, resources);

        // Forces the activation code to upper case as it is typed. Setting the text fires the
        // listener once more, e.g. "ab-cd" becomes "AB-CD", which fires again with "AB-CD". That
        // second set stores an equal value, so no further change event follows and the loop ends.
        activationCode.textProperty().addListener(
                (observable, oldValue, newValue) -> activationCode.setText(newValue.toUpperCase()));
    }

    @Override
    public void checkTokenIsInitialized(Runnable successClosure, Runnable failClosure) {
        // Only when the current token from the old configuration is a GdStarSignCryptoUsbToken and
        // neither isCUTPresent nor isCUTSPresent holds, the user gets an overlay with retry and
        // cancel. In every other case the applet version check runs at once.
        OS<?> os = OS.detect();
        if (AuthenticatorConfiguration.getOldConfig()
                .getCurrentToken() instanceof GdStarSignCryptoUsbToken && !os.isCUTPresent() && !os.isCUTSPresent()) {
            UiState.showMessageInOverlay(
                    findTokenFactory.get().user_Msg_Property(null),
                    new ButtonAction[]{getRetryBtn(
                            () -> {
                                // enduser wants to retry in case he had forgotten to attach his security device
                                AuthenticatorConfiguration.getConfig().clearCachedToken();
                                // Retry drops the cached token and succeeds once either check
                                // reports true. Only then does the version check run, which in
                                // turn calls successClosure.
                                return os.isCUTPresent() || os.isCUTSPresent();
                            },
                            () -> {
                                // check the applet version after the retry was successful
                                ensureMinimalAppletVersionIsCompatibleWithCurrentAppletVersion(
                                        getUseCase().getUseCaseParameterAdapter(), successClosure);
                            }
                    ), MainApp.getMainContainer().getCancelBtn(this::cancel)});

        } else {
            ensureMinimalAppletVersionIsCompatibleWithCurrentAppletVersion(getUseCase().getUseCaseParameterAdapter(), successClosure);
        }

    }

    @Override
    public void clearInputsAndMessages() {
        activationCode.clear();
        activationId.clear();

        pinPasswordField.getPinField().clear();
        pinConfirmationPasswordField.getPinField().clear();

        // When CAPS_LOCK_ON is set, the current message is left on screen instead of being
        // cleared.
        if (!CAPS_LOCK_ON) {
            clearMessage();
        }
        norriviaProgressBar.setProgress(0);
    }

    @Override
    public void reEnable() {
        // Releases the progress binding left from the last service run before the inputs and
        // buttons are enabled again.
        unbindServiceProgress();

        pinPasswordField.setDisable(false);
        pinConfirmationPasswordField.setDisable(false);
        submitPinButton.setDisable(false);
        activationCode.setDisable(false);
        activationId.setDisable(false);

        enableCancelButton();
    }

    @Override
    public void disable() {
        pinPasswordField.setDisable(true);
        pinConfirmationPasswordField.setDisable(true);
        activationCode.setDisable(true);
        activationId.setDisable(true);

        // The cancel button is disabled too, so a running request cannot be cancelled from here.
        // reEnable and the failure handler turn it back on.
        disableCancelButton();
        submitPinButton.setDisable(true);
    }

    @Override
    public void reEnableAndClearPasswordField() {
        super.reEnableAndClearPasswordField();

        if (pinConfirmationPasswordField != null) {
            pinConfirmationPasswordField.getPinField().clear();
            // The confirmation field is enabled only when the parent's token requires a PIN field
            // for signing.
            boolean disable = !getParentController().getToken().requiresPinFieldForSignature();
            pinConfirmationPasswordField.setDisable(disable);
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see de.norrivia.authenticator.javafx.controllers.AbstractScreen#getStatusLabel()
     */
    @Override
    public StatusLabel getStatusLabel() {
        return statusLabel;
    }

    /*
     * (non-Javadoc)
     *
     * @see de.norrivia.authenticator.javafx.controllers.AbstractScreen#getNorriviaProgressBar()
     */
    @Override
    public NorriviaProgressBar getNorriviaProgressBar() {
        return norriviaProgressBar;
    }

    /**
     * OK is enabled only while all inputs are valid and the use case is not PROCESSING. Valid
     * inputs during PROCESSING therefore still keep the button disabled.
     */
    private void evaluateInputValidationManager() {
        getOkButton().setDisable(!validationManager.isValid()
                || getUseCase().getState().getStateType() == State.StateType.PROCESSING);
    }

    @Override
    public void resetOnActionStart() {
        disable();
    }

    @FXML
    private void beantrageZertifikate() {
        // Order matters here: controls are disabled first, then validation is checked. If
        // validation fails, everything is re-enabled and nothing starts. A PIN input exception
        // re-enables only the submit button, so the other controls stay disabled.
        try {
            // initial state of controls:
            resetOnActionStart();

            // execute Activation only when inputs are all correct:
            if (!validationManager.isValid()) {
                reEnable();
                return;
            }

            // initializing and use case execution
            BeantrageZertifikateUseCase useCase = getUseCase();
            // The cancel listener is registered on every submit, so an external cancel closes
            // whichever modal dialog is open.
            useCase.addExternallyCanceledListeners(useCaseCanceledListener);

            // createService reads the inputs here on the FX thread. The background task then uses
            // only these copies, because JavaFX controls must not be read from another thread.
            Service<Void> service = createService(useCase, this);
            service.setOnSucceeded(event -> {
                unbindServiceMessagesAndProgress(service);
                showMessage(new Message().withText(Messages.get().beantrageZertifikateEnde())
                        .withMessageType(MessageType.INFORMATION));
            });
            // Also reached when the task calls cancel() after the user declines overwriting or the
            // PUK, because that puts the service into the CANCELLED state.
            service.setOnCancelled(event -> {
                unbindServiceMessagesAndProgress(service);
                showMessage(Message.fromThrowable(new RegistrierungAbgebrochenException()));
                getUseCase().cancelledByUserPressedCancelButton();
            });
            // On failure the cancel button is enabled again so the user can leave the screen, and
            // the error handler is given this screen and the use case.
            service.setOnFailed(event -> {
                unbindServiceMessagesAndProgress(service);
                enableCancelButton();
                UiErrorHandler.unexpectedErrorHandler(this, useCase)
                        .handle(event);
            });

            service.start();
        } catch (EmptyPinException | PinLengthException e) {
            LOGGER.error("Fehler bei der Passwort-Eingabe: " + e.getLocalizedMessage(), e);
            // enduser made an input error: inform the enduser
            showWarning(e.getLocalizedMessage());
            submitPinButton.setDisable(false);
        }
    }

    private Service<Void> createService(BeantrageZertifikateUseCase useCase, AbstractScreen screen) {
        // The PIN is kept as a char array and is passed to every use case step that needs it.
        final char[] pin = pinPasswordField.getPinField().getText()
                .toCharArray();
        final String aktivierungsId = activationId.getText();
        final String aktivierungsCode = activationCode.getText();

        Service<Void> service = new Service<Void>() {

            @Override
            protected Task<Void> createTask() {
                return new Task<Void>() {
                    @Override
                    protected Void call() throws Exception {
                        updateMessage(Messages.get()
                                .startRequest());
                        // Progress runs 0.1 at the start, 0.2 to 0.4 for the key generation steps,
                        // 0.5 before the PUK popup and 1.0 at the end.
                        updateProgress(0.1, 1.0);

                        //-------------------
                        // ueberpruefe Zertifikate auf Chipkarte:
                        if (useCase.pruefeObNorriviaZertifkateExistieren(pin)) {
                            // if certificates are to be overwritten,
                            // this has to be acknowledged by the enduser:
                            // -> Dialog (modal) vorschalten, mit Frage, ob ueberschrieben werden soll

                            // the screen here is needed by the UeberschreibeZertifikateScreen
                            AbstractScreen screen2 = screen;

                            // The dialog is opened through JfxServiceUtil from this background
                            // task. Its Boolean result decides whether the request goes on; false
                            // ends it.
                            Boolean fortfahrenTrotzZertifikate = JfxServiceUtil
                                    .executeUiChangingAction(() -> UeberschreibeZertifikateScreen
                                            .userConfirmedOverwrite(resourceBundle, screen2,
                                                    ueberschreibeZertifikateScreenCloser));

                            if (!fortfahrenTrotzZertifikate) {
                                // The menu button was disabled in onDisplay, so every exit path of
                                // the task enables it again.
                                enableMenuButton();

                                updateMessage(Messages.fromException(new RegistrierungAbgebrochenException()));

                                // springt in: useCase.cancelledByUserPressedCancelButton();
                                cancel();
                                return null;
                            }
                        }

                        //-------------------
                        // Beantrage Zertifikate:
                        // erzeuge Schluesselpaare und Pkcs10requests:
                        if (isTokenBinding()) {
                            // Each step event updates the message text. The three key-generation
                            // steps also map to fixed progress values, while other steps change
                            // only the message.
                            RegistrationInfo regInfo = useCase.erzeugeSchluessel_tokenBinding(pin, step -> {
                                updateMessage(Messages.getEnumText(step));
                                if (BeantrageZertifikateUseCase.BeantrageZertifikateStepEvent.ERZEUGE_SCHLUESSELPAAR_DIGITAL_SIGNATURE.equals(step)) {
                                    updateProgress(0.2, 1.0);
                                } else if (BeantrageZertifikateUseCase.BeantrageZertifikateStepEvent.ERZEUGE_SCHLUESSELPAAR_KEY_ENCRYPTION.equals(step)) {
                                    updateProgress(0.3, 1.0);
                                } else if (BeantrageZertifikateUseCase.BeantrageZertifikateStepEvent.ERZEUGE_PKCS10_REQUESTS.equals(step)) {
                                    updateProgress(0.4, 1.0);
                                }
                            });

                            //-------------------
                            // Zeige dem Anwender PUK an:
                            updateMessage(Messages.get()
                                    .createCSR());
                            updateProgress(0.5, 1.0);

                            // open popup (modal) showing the PUK
                            AbstractScreen screen2 = screen;
                            Boolean fortfahrenNachPuk = JfxServiceUtil
                                    .executeUiChangingAction(() -> PukScreen.openPukPopup(regInfo, resourceBundle,
                                            screen2, pukScreenCloser));

                            // Declining the PUK popup cancels the task before any certificate is
                            // requested, so no request reaches the CA.
                            if (!fortfahrenNachPuk) {
                                enableMenuButton();
                                updateMessage(Messages.fromException(new PukNichtZurKenntnisGenommenException()));
                                cancel();
                                return null;
                            }

                            //-------------------
                            // forder Zertifikate beim CA an
                            useCase.beantrageZertifikateUndErstmaligerLogin(pin, regInfo);

                        } else {
                            // The activation data is checked before any key generation starts.
                            useCase.pruefeAktivierungsdaten(aktivierungsId, aktivierungsCode);

                            RegistrationInfo regInfo = useCase.erzeugeSchluessel(pin, aktivierungsId, aktivierungsCode, step -> {
                                updateMessage(Messages.getEnumText(step));
                                if (BeantrageZertifikateUseCase.BeantrageZertifikateStepEvent.ERZEUGE_SCHLUESSELPAAR_DIGITAL_SIGNATURE.equals(step)) {
                                    updateProgress(0.2, 1.0);
                                } else if (BeantrageZertifikateUseCase.BeantrageZertifikateStepEvent.ERZEUGE_SCHLUESSELPAAR_KEY_ENCRYPTION.equals(step)) {
                                    updateProgress(0.3, 1.0);
                                } else if (BeantrageZertifikateUseCase.BeantrageZertifikateStepEvent.ERZEUGE_PKCS10_REQUESTS.equals(step)) {
                                    updateProgress(0.4, 1.0);
                                }
                            });

                            //-------------------
                            // Zeige dem Anwender PUK an:
                            updateMessage(Messages.get()
                                    .createCSR());
                            updateProgress(0.5, 1.0);

                            // open popup (modal) showing the PUK
                            AbstractScreen screen2 = screen;
                            Boolean fortfahrenNachPuk = JfxServiceUtil
                                    .executeUiChangingAction(() -> PukScreen.openPukPopup(regInfo, resourceBundle,
                                            screen2, pukScreenCloser));

                            // Same exit as the token-binding path when the PUK is not
                            // acknowledged.
                            if (!fortfahrenNachPuk) {
                                enableMenuButton();
                                updateMessage(Messages.fromException(new PukNichtZurKenntnisGenommenException()));
                                cancel();
                                return null;
                            }

                            //-------------------
                            // forder Zertifikate beim CA an
                            useCase.beantrageZertifikateUndErstmaligerLogin(pin, aktivierungsId, regInfo);

                        }

                        // Aktionsende
                        updateProgress(1.0, 1.0);
                        // The menu button is enabled again only after the last use case step has
                        // returned.
                        enableMenuButton();
                        return null;
                    }

                };
            }

        };

        // Bound before the service is returned, so the first message and progress updates of the
        // task already reach the screen.
        bindServiceMessagesAndProgress(service);

        return service;
    }

    @Override
    public boolean tokenInitializationForcesCertificates() {
        return false;
    }

    @Override
    public void onDisplay() {
        // Order matters here: the OK button is disabled before validation exists. The activation
        // controls are then hidden for token binding. After that the matching ValidationManager is
        // built, and the final validate() call sets the real initial OK state through the
        // listener.
        super.onDisplay();

        super.setPasswordContextMenue(pinPasswordField);
        super.setPasswordContextMenue(pinConfirmationPasswordField);

        // reset the progressbar
        showProgress(0d);

        submitPinButton.setDisable(true);

        if (isTokenBinding()) {
            // setManaged(false) together with setVisible(false) also removes the hidden controls
            // from layout, so no empty space is left where they were.
            activationCodeLabel.setVisible(false);
            activationCodeLabel.setManaged(false);
            activationCode.setVisible(false);
            activationCode.setManaged(false);
            activationIdLabel.setVisible(false);
            activationIdLabel.setManaged(false);
            activationId.setVisible(false);
            activationId.setManaged(false);
        }

        if (isTokenBinding()) {
            validationManager = ValidationManager
                    .createForRequestCertificate_tokenBinding(this, getParentController().getToken(),
                            pinPasswordField, pinConfirmationPasswordField);
        } else {
            validationManager = ValidationManager
                    .createForRequestCertificate(this, getParentController().getToken(), activationId,
                            activationCode, pinPasswordField, pinConfirmationPasswordField);
        }
        // The listener runs evaluateInputValidationManager on each validation change. That keeps
        // the OK button in step with the inputs.
        validationManager.addListener(0, vm -> evaluateInputValidationManager());

        disableMenuButton();

        // In developer mode fixed sample inputs are filled in. The activation fields are filled
        // only when they are shown.
        if (getConfig().isDeveloperMode()) {
            if (!isTokenBinding()) {
                activationId.setText("01234567890123456");
                activationCode.setText("AAAA-BBBB-CCCC");
            }
            pinPasswordField.getPinField().setText("123456");
            pinConfirmationPasswordField.getPinField().setText("123456");
        }

        // validate the current inputs initially
        validationManager.validate();
    }

    private boolean isTokenBinding() {
        // Decided by the use case's parameter adapter, so a use case must be set before any method
        // that calls this.
        return getUseCase().getUseCaseParameterAdapter().isTokenBinding();
    }

    @Override
    public NorriviaPasswordField getNorriviaPasswortField() {
        return pinPasswordField;
    }

    @Override
    public Node getInitialFocusControl() {
        // Focus starts on the PIN field when the activation fields are hidden, otherwise on the
        // activation id.
        return isTokenBinding() ? pinPasswordField : activationId;
    }
}
