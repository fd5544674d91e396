/*
 * Base controller for JavaFX screens held by a ScreensController. It keeps the OK and cancel
 * buttons, the password field and the status label in step with token state, screen navigation and
 * running background work. Errors, pin warnings and certificate problems are shown either in the
 * screen's status label or in an overlay through UiState. Two maps of per-node boolean flags, one
 * for a timed minimum deactivation and one for processing, are combined into bindings so a node
 * stays blocked while either flag is set. runBlockingAction sets these flags around a task run
 * through ThreadHelper. The service-message listener is kept in a field, so bindServiceMessages
 * must run before unbindServiceMessages can detach it.
 */
package de.norrivia.authenticator.javafx.controllers;

import de.codecentric.messages.Messages;
import de.norrivia.authenticator.conf.Config;
import de.norrivia.authenticator.crypto.exceptions.CertificateRetrievalFailedException;
import de.norrivia.authenticator.domain.configuration.AuthenticatorConfiguration;
import de.norrivia.authenticator.domain.usecases.ChangePinUseCase;
import de.norrivia.authenticator.javafx.MainApp;
import de.norrivia.authenticator.javafx.ui.ControlledScreen;
import de.norrivia.authenticator.javafx.ui.DelayedCommunicator;
import de.norrivia.authenticator.javafx.ui.NorriviaPasswordField;
import de.norrivia.authenticator.javafx.ui.NorriviaProgressBar;
import de.norrivia.authenticator.javafx.ui.ScreenSpec;
import de.norrivia.authenticator.javafx.ui.ScreensController;
import de.norrivia.authenticator.javafx.ui.StatusLabel;
import de.norrivia.authenticator.javafx.usecases.uistate.UiState;
import de.norrivia.authenticator.server.exceptions.GeneralErrorException;
import de.norrivia.authenticator.token.AbstractToken;
import de.norrivia.authenticator.token.ExternHardToken;
import de.norrivia.authenticator.token.SignaturkarteToken;
import de.norrivia.authenticator.token.exceptions.DeviceInitializationFailedException;
import de.norrivia.authenticator.ui.ButtonAction;
import de.norrivia.authenticator.util.ThreadHelper;
import de.norrivia.authenticator.utils.CapsLockHelper;
import de.norrivia.authenticator.utils.FindToken;
import de.norrivia.client.shared.Constants;
import de.norrivia.client.shared.Constants.PinState;
import de.norrivia.client.shared.exceptions.PinLockedException;
import de.norrivia.client.shared.exceptions.SecurityDeviceException;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.concurrent.Service;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.NodeOrientation;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextAlignment;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for screens controlled by a ScreensController.
 */
public abstract class AbstractScreen implements ControlledScreen, Initializable {
    /**
     * Created from the runtime class, so each subclass logs under its own name.
     */
    protected final Logger LOGGER = LoggerFactory.getLogger(this.getClass());
    /**
     * Written only by initializeToken, which returns it as its result.
     */
    private boolean                   tokenIsInitialized = false;
    @FXML
    protected SettingsController      headerContentController;
    private   ScreensController       parent;
    protected ResourceBundle          resourceBundle;
    /**
     * Static and non-final, so every screen shares one factory. initializeToken draws a fresh
     * FindToken from it each time it builds the device-error overlay.
     */
    protected static       Supplier<FindToken>       findTokenFactory         = FindToken::new;
    /**
     * Only the read-only view leaves the class; reEnable is the sole writer.
     */
    private   ReadOnlyBooleanWrapper  isSignaturkarteProperty  = new ReadOnlyBooleanWrapper(false);
    /**
     * Run in insertion order by fireDisposed; this class never removes entries.
     */
    private   List<Runnable>          disposeListeners   = new ArrayList<>();
    /**
     * Set to true by forgotPinScreen, after navigation has been requested.
     */
    public    boolean                 geheZumPUKScreen   = false;
    /**
     * Only the most recent listener from bindServiceMessages is kept here, and that is the only
     * one unbindServiceMessages can remove.
     */
    ChangeListener<String> serviceMessageListener;

    /**
     * Read and written through getPinMitUmlauten and setPinMitUmlauten.
     */
    boolean PinMitUmlauten = false;
    /**
     * Kept in step with the caps-lock helpers below: true after a warning, false after a reset.
     */
    protected boolean CAPS_LOCK_ON = false;

    /**
     * Filled lazily by minimalDeactivatedProperty. Each entry is true only during the
     * minimum-disable period started by indicateRunning.
     */
    private final Map<Node, SimpleBooleanProperty> minimalDeactivatedProperties = new HashMap<>();
    /**
     * Filled lazily by processingProperty. Keys are plain Objects, so callers may register
     * anything, not only nodes.
     */
    private final Map<Object, SimpleBooleanProperty> processingProperties = new HashMap<>();

    public AbstractScreen() {
    }

    public void enableMenuButton() {
        headerContentController.enableMenuButton();
    }

    public void disableMenuButton() {
        headerContentController.disableMenuButton();
    }

    @Override
    public void cancelForUnhandledThrowable(Throwable throwable) {
        // The throwable is ignored; the only reaction is navigating back as goToScreenBefore does.
        this.goToScreenBefore();
    }

    public Config getConfig() {
        // Goes through the parent controller, so it throws NullPointerException until
        // setScreenController has run.
        return getParentController().getConfig();
    }

    public boolean isSignaturkarte() {
        return isSignaturkarteProperty().get();
    }

    public ReadOnlyBooleanProperty isSignaturkarteProperty() {
        return isSignaturkarteProperty.getReadOnlyProperty();
    }

    /**
     * Initializes the controller class
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Kept for getResourceBundle.
        resourceBundle = resources;

        // Screens without a header include have no injected controller, so the link-up is skipped
        // for them.
        if (null != headerContentController) {
            headerContentController.setParentController(this);
        }
    }

    @Override
    public void onDisplay()
    {
        // Unlike initialize, this has no null check and needs a header controller to be present.
        headerContentController.onDisplay();
    }

    @Override
    public void setScreenController(final ScreensController screenPage)
    {
        // The only setter of parent; getScreenParent and getParentController both return this same
        // reference.
        this.parent = screenPage;
    }

    public ScreensController getScreenParent() {
        return parent;
    }

    public ScreensController getParentController()
    {
        return parent;
    }

    /**
     * Clears the pin and sets the field's disabled state from whether the parent controller's
     * token needs a pin for signing. The OK button is then disabled when the configured current
     * token requires a pin field, which is a separate token lookup. Absent widgets are skipped.
     */
    public void reEnableAndClearPasswordField() {

        if ( getNorriviaPasswortField() != null )
        {
            getNorriviaPasswortField().getPinField().clear();
            getNorriviaPasswortField().setDisable(!getParentController().getToken().requiresPinFieldForSignature());
        }

        if ( getCancelButton() != null )
        {
            getCancelButton().setDisable(false);
        }

        if ( getForgotPinLinkVBox() != null )
        {
            getForgotPinLinkVBox().setVisible(false);
        }

        if (MainApp.getConfig().getCurrentToken().requiresPinField()) {
            disableOkButton();
        }

    }

    @Override
    public void reEnable() {
        if (getConfig() != null) {
            isSignaturkarteProperty.set(getConfig().getCurrentToken() instanceof ExternHardToken);
        } else {
            // wird ohne Config aufgerufen
            isSignaturkarteProperty.set(false);
        }

        enableCancelButton();
        enableOkButton();

        // The bound check matters because setting a bound JavaFX property throws; a bound
        // visibility stays under control of its binding.
        if (getForgotPinLinkVBox() != null && !getForgotPinLinkVBox().visibleProperty().isBound()) {
            getForgotPinLinkVBox().setVisible(false);
        }

    }


    @Override
    public void disable() {
        disableCancelButton();
        disableOkButton();
    }

    @Override
    public void resetOnActionStart()
    {
        if (getStatusLabel() != null)
        {
            getStatusLabel().setMessage(null);
        }

        // The status text is cleared first, then both buttons are disabled.
        disable();
    }

    /**
     * The widget getters may return null for screens without that control; setDisable and the
     * other callers skip null.
     */
    public abstract Button getCancelButton();

    public abstract NorriviaPasswordField getNorriviaPasswortField();

    public abstract Button getOkButton();

    public abstract Label getPinLabel();

    public abstract VBox getVBox();

    /**
     * Default of null means this screen has no forgot-pin link, and every caller then skips it.
     */
    public VBox getForgotPinLinkVBox() {
        return null;
    }

    /**
     * Logs and navigates first, then raises the flag. In this class goToForgotPinScreen does
     * nothing, so only subclasses that override it actually move.
     */
    public void forgotPinScreen() {

        LOGGER.info(Messages.get().geheZurPUKSeite());
        goToForgotPinScreen();
        this.geheZumPUKScreen = true;
    }

    /**
     * Override this method to supply this screen with an NorriviaProgressBar to be
     * shown while a service runs.
     *
     * @return Instance of NorriviaProgressbar
     */
    public NorriviaProgressBar getNorriviaProgressBar() {
        // With the default null, showProgress, bindServiceProgress and unbindServiceProgress all
        // do nothing.
        return null;
    }

    void showProgress(double progress) {
        NorriviaProgressBar norriviaProgressBar = getNorriviaProgressBar();
        if (null != norriviaProgressBar) {
            // A bound progress property cannot be set, so any service binding is dropped before
            // the fixed value is applied.
            if (norriviaProgressBar.progressProperty().isBound()) {
                norriviaProgressBar.progressProperty().unbind();
            }
            norriviaProgressBar.setProgress(progress);
        }
    }

    void bindServiceProgress(Service<?> service) {
        NorriviaProgressBar norriviaProgressBar = getNorriviaProgressBar();

        if (null != norriviaProgressBar) {

            // Unbinding first replaces a binding left by an earlier service with one to this
            // service.
            if (norriviaProgressBar.progressProperty().isBound()) {
                norriviaProgressBar.progressProperty().unbind();
            }

            norriviaProgressBar.progressProperty().bind(service.progressProperty());
        }
    }

    void unbindServiceMessages(Service<?> service) {
        // Stop showing the service's messages on this screen.
        if (serviceMessageListener != null) {
            // Detaches only the stored listener, so the service must be the one passed to the
            // matching bind call.
            service.messageProperty().removeListener(serviceMessageListener);
        }
    }

    void unbindServiceProgress() {
        // Needs no service argument, because it drops whatever binding the progress bar currently
        // holds.
        NorriviaProgressBar norriviaProgressBar = getNorriviaProgressBar();

        if (null != norriviaProgressBar && norriviaProgressBar.progressProperty().isBound()) {
            norriviaProgressBar.progressProperty().unbind();
        }
    }

    void bindServiceMessagesAndProgress(Service<?> service) {
        bindServiceMessages(service);
        bindServiceProgress(service);
    }

    void unbindServiceMessagesAndProgress(Service<?> service) {
        unbindServiceMessages(service);
        unbindServiceProgress();
    }

    void bindServiceMessages(Service<?> service) {
        // Each change of the service message becomes a status message. Its type is taken from the
        // service's worker state at the moment of the change, not from when the binding was made.
        serviceMessageListener = (observable, oldValue, newValue) ->
                showMessage(
                        new Message()
                                .withText(newValue)
                                .withMessageType(MessageType.fromWorkerState(service.getState())));

        service.messageProperty().addListener(serviceMessageListener);
    }

    public void clearMessage() {
        // Passing a null message empties the label instead of showing text.
        clearMessage(getStatusLabel());
    }

    public void clearMessage(StatusLabel statusLabel) {
        showMessage(null, statusLabel);
    }

    @Override
    public void showMessage(Message message) {
        showMessage(message, getStatusLabel());
    }

    public void showMessage(Message message, StatusLabel statusLabel) {
        // A screen without a status label silently drops messages.
        if (statusLabel != null) {
            statusLabel.setMessage(message);
        }
    }

    public void disableCancelButton() {
        setDisable(getCancelButton(), true);
    }

    public void disableNorriviaPasswordField() {
        setDisable(getNorriviaPasswortField(), true);
    }

    public void enableNorriviaPasswordField() {
        setDisable(getNorriviaPasswortField(), false);
    }

    public void enableCancelButton() {
        setDisable(getCancelButton(), false);
    }

    public final void disableOkButton() {
        setDisable(getOkButton(), true);
    }

    public final void enableOkButton() {
        setDisable(getOkButton(), false);
    }

    /**
     * Skips null nodes and nodes whose disable property is bound. Setting a bound property would
     * throw, and a binding such as defaultBooleanBinding keeps control of that node.
     */
    private static void setDisable(Node node, boolean disable) {
        if (node != null && !node.disableProperty().isBound()) {
            node.setDisable(disable);
        }
    }

    @Override
    public void showWarning(final String message)
    {
        showMessage(new Message().withText(message).withMessageType(MessageType.WARNING));
    }

    @Override
    public void showFinishedIcon() {

        // Only the cancel button is disabled here; the OK button keeps its state.
        StatusLabel statusLabel = getStatusLabel();

        if ( statusLabel != null )
        {
            statusLabel.showFinishedIcon();
        }

        disableCancelButton();
    }

    @Override
    public void showError(final String message) {
        showMessage(new Message().withText(message).withMessageType(MessageType.ERROR));
        // Unlike showWarning, an error also blocks both buttons.
        disable();   // sperrt Abbrechen- und OK-Button
    }


    protected boolean getPinMitUmlauten() {
        return PinMitUmlauten;
    }

    protected void setPinMitUmlauten(boolean pinMitUmlauten) {
        PinMitUmlauten = pinMitUmlauten;
    }

    public boolean activationCodeIDValidation(TextField activationCodeIDTextField, String regex) {

        // String.matches needs the whole text to match. For example, regex \d{4} accepts 1234 but
        // rejects 12345.
        return activationCodeIDTextField.getText().matches(regex);
    }


    public void goToConfigurationScreen() {

        LOGGER.info("Benutzer ruft Konfiguration auf.");
        getParentController().setScreen(ScreenSpec.CONFIG);
    }

    public void goToMainScreen() {
        // The main screen is reached by emptying the screen stack down to it, not by pushing a new
        // screen.
        getParentController().clearScreenStackExceptMainScreen();
    }

    public void goToFirstUsageScreen() {
        goToMainScreen();
    }

    /**
     * With fewer than three children in the parent controller, for example two, this falls back to
     * the main screen; otherwise only the top screen is disposed.
     */
    public void goToScreenBefore() {
        if(getParentController().getChildren().size() < 3) {
            this.goToMainScreen();
        }
        else {
            getParentController().disposeTopScreen();
        }
    }

    public void goToScreenBeforeAndReEnable() {
        getParentController().disposeTopScreenAndReEnable();
    }

    public void goToChangePinScreen() {

        LOGGER.info("Benutzer ruft Passwort-Änderung auf.");
        // A new ChangePinUseCase is created on every call, so no state carries over from an
        // earlier pin change.
        getParentController().setScreen(ScreenSpec.CHANGE_PIN, new ChangePinUseCase());
    }

    /**
     * Does nothing by default; forgotPinScreen depends on subclasses overriding it.
     */
    public void goToForgotPinScreen()
    {
    }

    public void goToShowInfoScreen() {

        LOGGER.info("Benutzer ruft Information auf.");
        getParentController().setScreen(ScreenSpec.INFO);
    }

    protected void disableUiElementsForSignaturkarten(boolean disable, Label pinLabel, VBox norriviaPasswordLayout, NorriviaPasswordField norriviaPasswordField) {


            // When true, pin entry is left to the middleware: the label shows that notice and the
            // field is hidden and removed from the layout.
            if (disable) {
                pinLabel.setText(Messages.get().pinEingabeErfolgtAusMiddleware());
                norriviaPasswordField.setVisible(false);
                pinLabel.setTextAlignment(TextAlignment.CENTER);
                norriviaPasswordLayout.getChildren().removeAll(norriviaPasswordField);
            }
            else {
                // When false, the field is put back only if missing, so repeated calls do not add
                // it twice. The label style is reset, left-aligned and set to right-to-left
                // orientation.
                LOGGER.debug(Messages.get().pinEingabeErfolgtUeberEA());
                pinLabel.setText("Passwort"); // TODO: sollte das im Controller gesetzt werden?
                // Testet ob das Passwortfeld vorhanden ist...
                if (!norriviaPasswordLayout.getChildren().contains(norriviaPasswordField)) {
                    // ...wenn nicht, wird es wieder eingefügt
                    norriviaPasswordLayout.getChildren().addAll(norriviaPasswordField);
                }
                pinLabel.setStyle(null);

                pinLabel.setTextAlignment(TextAlignment.LEFT);
                pinLabel.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
                norriviaPasswordField.setVisible(true);
            }
        }

    /**
     * handleCapsEvent() prüft ob die Feststelltaste betätigt wurde
     * und ruft in einem solchen Fall capsLockState() auf zum setzen der Warnmeldungen
     * Aufrufer ist installCapsLockEventHandler()
     *
     * @param event KeyEvent
     */
    protected void handleCapsEvent(KeyEvent event, NorriviaPasswordField norriviaPasswortField) {

        KeyCode code = event.getCode();

        // Only the caps key itself triggers a check; all other keys pass through untouched.
        if (code == KeyCode.CAPS) {
            capsLockState(norriviaPasswortField);
        }

    }

    /**
     * Prüft mit CapsLockHelper den aktuellen Status der Feststelltaste
     * und setzt bei aktiver Feststelltaste (==true) eine StatusWarnung,
     * sonst wird die Warnung zurückgesetzt.
     *
     *
     * @param norriviaPasswordField die Passworteingabe
     */
    protected void capsLockState(NorriviaPasswordField norriviaPasswordField) {

        // The state comes from CapsLockHelper, not from the event, so the actual lock state after
        // the key change is used.
        if (norriviaPasswordField != null) {
            if (CapsLockHelper.getCAPSLockState()) {
                capsLogStateExistsSetNorriviaPasswortMessage(norriviaPasswordField);
            } else {
                capsLogStateNoExistsResetNorriviaPasswortField(norriviaPasswordField);
            }
        }
    }

    private void capsLogStateNoExistsResetNorriviaPasswortField(NorriviaPasswordField norriviaPasswordField) {
        // Clears the whole status message, not only the caps warning, so any other text shown
        // there is removed too.
        this.clearMessage();
        CAPS_LOCK_ON = false;

        if (norriviaPasswordField.getCapsLock() != null) {

            // The icon is changed only while the field is enabled. A disabled field keeps its icon
            // as it was.
            if (!norriviaPasswordField.isDisabled()) {

                norriviaPasswordField.getCapsLock().setVisible(false);
                // Unmanaged means the hidden icon takes no layout space.
                norriviaPasswordField.getCapsLock().setManaged(false);
            }
        }

        if (norriviaPasswordField.getBackgroundTextField() != null) {
            norriviaPasswordField.showDefault();
        }

    }


    private void capsLogStateExistsSetNorriviaPasswortMessage(NorriviaPasswordField norriviaPasswordField) {
        // The warning goes into the status label through showWarning, replacing whatever message
        // was shown.
        LOGGER.info(Messages.get().festelltasteIstAktiviert());
        showWarning(Messages.get().festelltasteIstAktiviert());
        CAPS_LOCK_ON = true;

        if (norriviaPasswordField.getCapsLock() != null) {

            if (!norriviaPasswordField.isDisabled()) {

                // Feststelltaste ist aktiv, also zeige Icon an
                norriviaPasswordField.getCapsLock().setVisible(true);
                // Managed again, so the icon takes layout space while visible.
                norriviaPasswordField.getCapsLock().setManaged(true);
            }
        }

        if (norriviaPasswordField.getBackgroundTextField() != null) {
            // Feststelltaste ist aktiv, also ändere Hintergrund
            norriviaPasswordField.showError();

        }
    }

    protected void installCapsLockEventHandler(Parent parent, NorriviaPasswordField norriviaPasswordField) {
        EventHandler<KeyEvent> capsHandler = (KeyEvent event1) -> {

            handleCapsEvent(event1, norriviaPasswordField);
        };
        // setOnKeyReleased replaces any existing released handler on parent, while addEventHandler
        // adds to the pressed handlers. The caps state is therefore checked on both press and
        // release.
        parent.setOnKeyReleased(capsHandler);
        parent.addEventHandler(KeyEvent.KEY_PRESSED, capsHandler);

    }

    /**
     * @return the resourceBundle
     */
    public ResourceBundle getResourceBundle() {
        return resourceBundle;
    }

    @Override
    public boolean tokenInitializationForcesCertificates() {
        // Default true: certificate retrieval failures end initialisation and show the error
        // overlay.
        return true;
    }

    /**
     * Returns whether this screen requires a token to be initialised in order to function correctly.
     *
     * @return True if this screen doesn't function correctly without an initialized token, false otherwise.
     */
    public boolean requiresTokenInitialisation() {
        // Default true, which makes checkTokenIsInitialized go through initializeToken.
        return true;
    }

    public ButtonAction getTokenPresentBtn(Runnable successClosure) {
        // The retry test re-runs initializeToken with the caller's success closure and a no-op
        // failure closure. The success closure therefore runs inside the test, and the thread
        // started afterwards only runs an empty runnable.
        return getRetryBtn(() -> initializeToken(successClosure, () -> {
        }), () -> {
        });
    }

    public ButtonAction getRetryBtn(BooleanSupplier tester,
                                    Runnable successClosure) {
        return new ButtonAction(Messages.get().dialogButtonRetry(), () -> {
            // A passing test starts successClosure on a new thread and returns true; a failing
            // test returns false.
            if (tester.getAsBoolean()) {
                new Thread(successClosure).start();
                return true;
            }
            return false;
        });
    }

    @Override
    public void checkTokenIsInitialized(Runnable successClosure,
                                        Runnable failClosure) {
        if (requiresTokenInitialisation()) {
            initializeToken(successClosure, failClosure);
        } else {
            // Screens that need no token get the success path at once, on the calling thread.
            successClosure.run();
        }
    }

    /**
     * Resets the pin error counter and reads the pin status as a probe. Only when that succeeds is
     * the token marked initialised, its cached identifier and password-status caches cleared, and
     * successClosure run. Returns the resulting flag.
     */
    public boolean initializeToken(Runnable successClosure, Runnable failClosure) {
        try {
            AbstractToken currentToken = AuthenticatorConfiguration.getConfig().getCurrentToken();
            currentToken.resetPinErrorCounter();
            currentToken.getPinStatus(); // checks if token is correctly initialized
            tokenIsInitialized = true;

            currentToken.clearCachedUniqueIdentifier();
            currentToken.clearPasswordStatusCaches();
            if (successClosure != null) {
                successClosure.run();
            }
        } catch (DeviceInitializationFailedException | SecurityDeviceException e) {
            // failClosure runs before the flag is reset.
            if (failClosure != null) {
                failClosure.run();
            }
            tokenIsInitialized = false;
            // A device message containing 6982 is routed to the certificate error. Any other
            // failure shows an overlay with a default retry button, which calls initializeToken
            // again, and a cancel button.
            if (e.getMessage().contains("6982")) {
                showNoCertificateErrorMessage();
            } else {
                UiState.showMessageInOverlay(
                        findTokenFactory.get().user_Msg_Property(e),
                        getTokenPresentBtn(successClosure).setDefaultAction(true),
                        MainApp.getMainContainer().getCancelBtn(this::cancel));
            }
        } catch (CertificateRetrievalFailedException e) {
            failClosure.run();
            LOGGER.debug(e.getMessage());
            // When certificates are not enforced, only a debug line is logged and
            // tokenIsInitialized keeps its earlier value.
            if (tokenInitializationForcesCertificates()) {
                tokenIsInitialized = false;
                String url = getConfig().getZertwechselUrl();
                showMessageInOverlay(new Message().withText(Messages.get().certificateNotFoundMessage(url)).withMessageType(MessageType.ERROR), true, false);
            } else {
                LOGGER.debug(Messages.get().debugKeinZertifikat());
            }
        }
        return tokenIsInitialized;
    }

    protected void showNoCertificateErrorMessage() {
        // Calls UiState directly, without the runLater wrapping used by the static
        // showMessageInOverlay. Its only button cancels this screen.
        if (tokenInitializationForcesCertificates()) {
            String url = getConfig().getZertwechselUrl();
            UiState.showMessageInOverlay(new Message().withText(Messages.get().certificateNotFoundMessage(url)).withMessageType(MessageType.ERROR),
                    MainApp.getMainContainer().getCancelScreenBtn(this));
        } else {
            LOGGER.debug(Messages.get().debugKeinZertifikat());
        }
    }

    public void warningOccured(String msg, boolean returnToPrevScreen)
    {
        // Same as the three-argument form with iconify false.
        warningOccured(msg, returnToPrevScreen, false);
    }

    public void warningOccured(String msg, boolean returnToPrevScreen, boolean iconify)
    {
        UiState.showMessageInOverlay(new Message().withText(msg).withMessageType(MessageType.WARNING),
                createCloseButton(returnToPrevScreen, iconify).setDefaultAction(true));
    }

    public void showMessageInOverlay(Message message, boolean returnToPrevScreen, boolean iconify)
    {
        // Goes through the static overload, so the overlay is posted to the FX thread.
        showMessageInOverlay(message, createCloseButton(returnToPrevScreen, iconify).setDefaultAction(true));
    }

    public ButtonAction createCloseButton(boolean returnToPrevScreen, boolean iconify) {
        // When returning, a use-case screen first marks its use-case result failed with a
        // GeneralErrorException, then the stack is cleared to the main screen. The action returns
        // false in that case and true otherwise.
        return new ButtonAction(Messages.get().dialogButtonClose(), () -> {
            if (returnToPrevScreen) {
                if (this instanceof AbstractUseCaseScreen<?> absUseCaseScreen) {
                    absUseCaseScreen.getUseCase().getUseCaseResult().setFailed(new GeneralErrorException());
                }
                MainApp.getMainContainer().clearScreenStackExceptMainScreen();
            }
            if (iconify) {
                UiState.iconifyAfterDelayImmideatly();
            }
            return !returnToPrevScreen;
        }).setCancelAction(true);
    }


    public static void showMessageInOverlay(Message message, ButtonAction... buttonActions)
    {
        // A null message shows nothing. Otherwise the overlay is posted to the FX thread, so this
        // can be called from worker threads; the FutureTask result is never awaited.
        if (message != null)
        {
            Platform.runLater(new FutureTask<>(() -> {
                UiState.showMessageInOverlay(message, buttonActions);
                return true;
            }));
        }
    }

    public void disposeOverlay() {
        UiState.disposeOverlay();
    }

    /**
     * check pin status and show error messages
     *
     */
    public void checkPinStatusAndShowWarning(AbstractToken aktivesToken) {

        // Any exception from reading the status or showing the message is logged and swallowed.
        try {
            PinState pinStatus = aktivesToken.getPinStatus();
            this.checkPinStatusAndShowMsg(aktivesToken, pinStatus);
        }
        catch (Exception e) {
            LOGGER.error("Fehler bei der PinStatus-Prüfung", e);
        }
    }

    private void checkPinStatusAndShowMsg(AbstractToken pToken, PinState pPinStatus)
    {
        String msg = "";

        // statusNone changes nothing. Any other state clears the pin cache and makes the status
        // label visible; the label is not null-checked here.
        if (pPinStatus != Constants.PinState.statusNone )
        {
            pToken.clearPinCache();
            getStatusLabel().setVisible(true);

            // A locked pin always gets the error dialog, for every token type.
            if (pPinStatus == PinState.statusLocked)
            {
                showPinLockedErrorDialog();
                // Wenn User PIN gesperrt ist, ist keine weitere PIN-Eingabe möglich und
                // es wird ein Fehler-Dialog angezeigt!

            }
            else {

                // This check uses SignaturkarteToken, while isSignaturkarte in reEnable is based
                // on ExternHardToken.
                if (!(getConfig().getCurrentToken() instanceof SignaturkarteToken))
                {
                    // Verbleibende Versuche werden nur für Nicht-Signaturkarten angezeigt.
                    handlePinStatusFirstAndSecondTry(pPinStatus, msg);
                }

            }
        }
    }

    private void handlePinStatusFirstAndSecondTry(PinState pPinStatus, String msg)
    {
        // statusPreviousPinError gives the two-tries text and statusLockedIfPinError the one-try
        // text. Any other state keeps the empty msg passed in and shows an empty warning.
        if (pPinStatus == PinState.statusPreviousPinError)
        {
            // 2 Versuche, passwortstatusPreviousPinError
            msg = Messages.get().e_pinWrongZweiVersuche();
        }
        else if (pPinStatus == PinState.statusLockedIfPinError)
        {
            // 1 Versuch, passwortstatusLockedIfPinError
            msg = Messages.get().e_pinWrongEinVersuch();
        }
        showWarning(msg);
    }

    private void showPinLockedErrorDialog() {
        // showError disables both buttons first. The cancel button and the menu button are enabled
        // again below, so cancelling remains the only way forward.
        showError(Messages.fromException(new PinLockedException()));

        // The PUK link is offered only for non-Signaturkarte tokens on screens that supply a link
        // box.
        if (!this.isSignaturkarte() && getForgotPinLinkVBox() != null) {
            // anzeigen um zu PUK-Freischaltung zu gelangen.
            getForgotPinLinkVBox().setVisible(true);
        }

        disableNorriviaPasswordField();
        enableCancelButton();
        enableMenuButton();
    }


    public void setPasswordContextMenue(NorriviaPasswordField epf) {
        setPasswordContextMenue(epf.getPinField());
    }

    /**
     * Replaces any existing context menu on the field with four entries: undo, paste, clear and
     * select all. Copy and cut are not offered.
     */
    public void setPasswordContextMenue(PasswordField pf) {
        // Create new Context Menu
        ContextMenu contextmenu = new ContextMenu();
        contextmenu.getStyleClass().add(".menu-item");
        MenuItem undo = new MenuItem("Rückgängig machen");
        MenuItem paste = new MenuItem("Einfügen");
        MenuItem clear = new MenuItem("Löschen");
        MenuItem select_all = new MenuItem("Alles markieren");

        undo.setOnAction(e -> pf.undo() );
        paste.setOnAction(e -> pf.paste() );
        clear.setOnAction(e -> pf.clear() );
        select_all.setOnAction(e -> pf.selectAll() );

        contextmenu.getItems().addAll(undo, paste, clear, select_all);
        pf.setContextMenu(contextmenu);


    }


    @Override
    public void addDisposeListener(Runnable disposeListener) {
        disposeListeners.add(disposeListener);
    }

    @Override
    public void fireDisposed() {
        // Listeners run on the calling thread in the order they were added.
        disposeListeners.forEach(Runnable::run);
    }

    /**
     * Synchronized because runBlockingAction reaches this from the thread used by ThreadHelper.
     * The first call for a node registers it with a false property, and later calls return that
     * same instance.
     */
    protected synchronized SimpleBooleanProperty minimalDeactivatedProperty(Node node) {

        if (!minimalDeactivatedProperties.containsKey(node)) {
            SimpleBooleanProperty prop = new SimpleBooleanProperty(false);
            minimalDeactivatedProperties.put(node, prop);
        }

        return minimalDeactivatedProperties.get(node);
    }


    /**
     * Same lazy get-or-create scheme as minimalDeactivatedProperty, but public and keyed by any
     * object.
     */
    public synchronized SimpleBooleanProperty processingProperty(Object node) {

        if (!processingProperties.containsKey(node)) {
            SimpleBooleanProperty prop = new SimpleBooleanProperty(false);
            processingProperties.put(node, prop);
        }

        return processingProperties.get(node);
    }


    protected synchronized BooleanBinding defaultBooleanBinding(Node node) {

        // True while either flag is set. For example, a task that ends after 100 ms keeps the
        // binding true until the minimum-disable timer clears the other flag.
        return minimalDeactivatedProperty(node).or(processingProperty(node));
    }

    protected void performMinimalDeactivationOfAllRegisteredNodes() {
        // Only nodes already registered through minimalDeactivatedProperty or
        // defaultBooleanBinding are affected.
        minimalDeactivatedProperties.keySet().forEach(this::performMinimalDeactivation);
    }

    protected void indicateRunning(Runnable deactivator, Runnable activator) {

        // The deactivator runs at once on the calling thread. The activator is posted to the FX
        // thread once buttonMinDisabledDuration milliseconds have passed, on a new Timer created
        // for each call.
        deactivator.run();

        new Timer().schedule(new TimerTask() {

            @Override
            public void run() {
                Platform.runLater(activator);
            }
        }, de.norrivia.authenticator.conf.Constants.buttonMinDisabledDuration);
    }


    protected void performMinimalDeactivation(Node node) {

        // Getting the property registers the node if it was not registered before.
        SimpleBooleanProperty booleanProperty = minimalDeactivatedProperty(node);

        indicateRunning(() -> booleanProperty.set(true), () -> booleanProperty.set(false));
    }

    protected void indicateRunning(Node node) {
        // Drives disable directly, so unlike setDisable this does not skip nodes whose disable
        // property is bound.
        indicateRunning(() -> node.setDisable(true), () -> node.setDisable(false));
    }

    protected void indicateRunning(MenuItem menuItem) {
        indicateRunning(() -> menuItem.setDisable(true), () -> menuItem.setDisable(false));
    }




    public Node getInitialFocusControl() {
        // The password field gets initial focus by default; this is null for screens without one.
        return getNorriviaPasswortField();
    }

    protected void clearFocus() {
        headerContentController.clearFocus();
    }

    /**
     * runs blockingTask and minimally deactivates all registered nodes while it starts
     *
     * @param blockingTask task to run, receives the delayed communicator
     * @param action receives the messages of the task
     */
    protected void runBlockingAction(Consumer<Consumer<Message>> blockingTask, Consumer<Message> action) {
        // Passes no source, so every registered node is minimally deactivated. The run indicator
        // also repeats that deactivation when the task starts.
        runBlockingAction(blockingTask, null, (running) -> {
            if (running) performMinimalDeactivationOfAllRegisteredNodes();
        }, action);
    }

    /**
     * runs blocking action and sets processingProperty of source to true while blocking
     * Note: performs layered enablement.
     * if source has MinEnabled == false, it remains disabled
     * @param blockingTask : auszuführende Aktion
     * @param source : auslösendes Element
     * @param action : Empfänger der Meldungen
     */
    protected void runBlockingAction(Consumer<Consumer<Message>> blockingTask, Node source, Consumer<Message> action) {
        // The source's processing flag is true for the task's duration and reset in the finally
        // block, even when the task throws.
        runBlockingAction(blockingTask, source, (running) -> processingProperty(source).set(running), action);
    }


    protected void runBlockingAction(Consumer<Consumer<Message>> blockingTask, Node source,
                                     Consumer<Boolean> runIndicator,
                                     Consumer<Message> action) {

        // create a delayed communicator
        DelayedCommunicator delayedActivator = new DelayedCommunicator(action);

        // Inside ThreadHelper.run, the steps run in a fixed order. First the minimum deactivation,
        // then the run indicator, then clearing the current message with null. The delayed
        // communicator is started before the task receives it as its message sink.
        ThreadHelper.run(() -> {
            if (source == null) {
                performMinimalDeactivationOfAllRegisteredNodes();
            } else {
                performMinimalDeactivation(source);
            }

            if (runIndicator != null) runIndicator.accept(true);

            try {
                // clear the current message

                action.accept(null);

                // start the delayed activator
                delayedActivator.start();

                blockingTask.accept(delayedActivator);

            } finally {
                // Runs even when the task throws, so processing flags never stay stuck at true.
                if (runIndicator != null) runIndicator.accept(false);
            }
        });


    }

    @Override
    public SettingsController getHeaderContentController() {
        return headerContentController;
    }
}
