/*
 * Base JavaFX controller for screens where a use case needs the user's PIN. onDisplay picks a
 * ValidationManager for the configured validation mode. It then sets up PIN entry, either in the
 * window or through middleware, as the subclass's getPinUsage predicate decides for the token. It
 * binds the disabled state of the OK, cancel and menu buttons, the password field and the
 * forgot-PIN link to the use case state, the pin-locked flag and the transition and autofill
 * flags. Worker failures flow through getDefaultOnFailed into handleException, which maps the
 * exception type to a new use case state and records rejected PIN input.
 */
package de.norrivia.authenticator.javafx.controllers;

import de.codecentric.messages.Messages;
import de.norrivia.authenticator.conf.ExperimentalFeature;
import de.norrivia.authenticator.crypto.exceptions.CryptoException;
import de.norrivia.authenticator.domain.configuration.AuthenticatorConfiguration;
import de.norrivia.authenticator.domain.usecases.ForgotPinUseCase;
import de.norrivia.authenticator.domain.usecases.State;
import de.norrivia.authenticator.domain.usecases.UseCase;
import de.norrivia.authenticator.domain.valueobjects.validation.ValidationManager;
import de.norrivia.authenticator.domain.valueobjects.validation.elsterpasswordfield.PasswordEvaluationMessages;
import de.norrivia.authenticator.domain.valueobjects.validation.elsterpasswordfield.PasswordEvaluationMessagesPin;
import de.norrivia.authenticator.domain.valueobjects.validation.elsterpasswordfield.PasswordEvaluationValidation;
import de.norrivia.authenticator.domain.valueobjects.validation.technically.PasswordStatusMessages;
import de.norrivia.authenticator.domain.valueobjects.validation.technically.PasswordStatusMessagesPin;
import de.norrivia.authenticator.domain.valueobjects.validation.technically.PasswordStatusValidation;
import de.norrivia.authenticator.domain.valueobjects.validation.technically.UseCaseValidation;
import de.norrivia.authenticator.javafx.ui.NorriviaPasswordField;
import de.norrivia.authenticator.javafx.ui.LinkLabel;
import de.norrivia.authenticator.javafx.ui.ScreenSpec;
import de.norrivia.authenticator.javafx.ui.StatusLabel;
import de.norrivia.authenticator.token.AbstractToken;
import de.norrivia.authenticator.token.Token;
import de.norrivia.authenticator.util.ErrorCodeException;
import de.norrivia.authenticator.utils.ExceptionHelper;
import de.norrivia.client.shared.Constants;
import de.norrivia.client.shared.exceptions.PinErrorException;
import de.norrivia.client.shared.exceptions.PinLockedException;
import de.norrivia.client.shared.exceptions.SecurityDeviceException;
import de.norrivia.portal.exceptions.PortalConnectionException;

import java.io.IOException;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextAlignment;

/**
 * Subclasses supply getPinUsage and a use case; setUseCase has to run before onDisplay, since the
 * bindings read getUseCase().
 */
public abstract class AbstractPinUsageUseCaseScreen<E extends UseCase> extends AbstractUseCaseScreen<E> {

   @FXML
   protected StatusLabel statusLabel;

   @FXML
   protected VBox vBox;

   @FXML
   protected Label pinLabel;

   @FXML
   private Button submitPinButton;

   @FXML
   protected Button cancelButton;

   @FXML
   protected NorriviaPasswordField norriviaPasswordField;

   @FXML
   protected LinkLabel forgotPinLink;

   @FXML
   protected VBox forgotPinLinkVbox;

   protected ValidationManager validationManager;
   protected PasswordEvaluationValidation passwordEvaluationValidation;

   /**
    * Initialised during construction, so an override of getPasswordStatusMessages runs before the
    * subclass's own fields are set and must not depend on them.
    */
   protected final PasswordStatusValidation passwordStatusValidation = new PasswordStatusValidation(getPasswordStatusMessages());
   /**
    * Receives its use case in setUseCase; until then it has none.
    */
   protected final UseCaseValidation useCaseValidation = new UseCaseValidation();

   /**
    * True only after a cached PIN of positive length was filled in; it keeps the password field
    * disabled.
    */
   protected SimpleBooleanProperty autoFillScenarioProperty = new SimpleBooleanProperty();

   protected PasswordStatusMessages getPasswordStatusMessages() {
      return new PasswordStatusMessagesPin();
   }

   protected PasswordEvaluationMessages getPasswordEvaluationMessages() {
      // Passes a method reference instead of the field, so the password field is looked up when
      // the messages need it, after FXML injection.
      return new PasswordEvaluationMessagesPin(this, this::getNorriviaPasswortField, Messages.get().enterPin());
   }

   protected AbstractPinUsageUseCaseScreen(Class<E> clazz) {
      super(clazz);
   }

   /**
    * Used only in full mode, and reads passwordEvaluationValidation, so it must run after
    * createPasswordEvaluationValidation or it passes null.
    */
   protected ValidationManager createValidationManager() {
      return ValidationManager.createBasicUsage(
            this,
            getNorriviaPasswortField(),
            passwordEvaluationValidation,
            useCaseValidation,
            getPinUsage(),
            passwordStatusValidation
      );
   }

   public ValidationManager getValidationManager() {
      return validationManager;
   }

   /**
    * While true, the cancel button, the password field and the menu button stay disabled, whatever
    * the use case state is.
    */
   protected SimpleBooleanProperty transitionProperty = new SimpleBooleanProperty(false);

   @Override
   public void onDisplay() {
      super.onDisplay();

      setPasswordContextMenue(getNorriviaPasswortField());
      // Must come before the mode switch, because full mode hands this instance to the
      // ValidationManager.
      passwordEvaluationValidation = createPasswordEvaluationValidation();

      // Only full, minimal and disabled are accepted; any other value, null included, falls
      // through to the IllegalArgumentException.
      ExperimentalFeature.ValidationMode inputValidationMode = getConfig().getInputValidationMode();
      if (inputValidationMode == ExperimentalFeature.ValidationMode.full) {
         validationManager = createValidationManager();
      } else if (inputValidationMode == ExperimentalFeature.ValidationMode.minimal) {
         validationManager = ValidationManager.createMinimalUsage(this, useCaseValidation);
      } else if (inputValidationMode == ExperimentalFeature.ValidationMode.disabled) {
         validationManager = ValidationManager.createDisabledUsage(this);
      } else {
         throw new IllegalArgumentException("Invalid validation configuration");
      }
      // Stops validation when the screen is disposed, so it does not keep running on a closed
      // screen.
      addDisposeListener(() -> getValidationManager().stop());

      initializePinUsage();

      // Wenn eine Aktion nicht abgeschlossen oder das Formular deaktiviert ist,
      // soll der "Weiter"-Button nicht aktiv sein.
      getOkButton().disableProperty().bind(minimalDeactivatedProperty(getOkButton())
         .or(validationManager.getValidityProperty().not())
         .or(getUseCase().stateProperty().isEqualTo(State.PROCESSING_PLEASE_WAIT))
         .or(getUseCase().stateProperty().isEqualTo(State.SUCCESS))
         .or(getUseCase().stateProperty().isEqualTo(State.CANCELED_BY_USER))
         .or(getUseCase().stateProperty().isEqualTo(State.CANCELED_BY_ERROR))
      );

      // True means the PIN is typed into this window, so its lock state comes from the evaluation
      // validation. Otherwise it comes from the status validation, which is fed by exceptions from
      // the card-reader path.
      boolean isPinEingabeUeberEA = getPinUsage().test(getParentController().getToken());
      ReadOnlyBooleanProperty pinLockedProperty = null;
      if (isPinEingabeUeberEA) {
         pinLockedProperty = passwordEvaluationValidation.getPinLockedProperty();
      } else {
         pinLockedProperty = passwordStatusValidation.getPinLockedProperty();
      }

      // Unlike the OK button, cancel stays usable in CANCELED_BY_USER and CANCELED_BY_ERROR, so
      // the user can leave after a failure.
      getCancelButton().disableProperty().bind(minimalDeactivatedProperty(getCancelButton())
         .or(transitionProperty)
         .or(getUseCase().stateProperty().isEqualTo(State.PROCESSING_PLEASE_WAIT))
         .or(getUseCase().stateProperty().isEqualTo(State.SUCCESS))
      );
      getNorriviaPasswortField().disableProperty().bind(pinLockedProperty
         .or(autoFillScenarioProperty)
         .or(transitionProperty)
         .or(getUseCase().stateProperty().isEqualTo(State.PROCESSING_PLEASE_WAIT))
         .or(getUseCase().stateProperty().isEqualTo(State.SUCCESS))
         .or(getUseCase().stateProperty().isEqualTo(State.CANCELED_BY_USER))
         .or(getUseCase().stateProperty().isEqualTo(State.CANCELED_BY_ERROR))
      );

      if (getForgotPinLinkVBox() != null) {
         // Shows the forgot-PIN link only for tokens that are not signature cards and only while
         // the PIN is locked.
         getForgotPinLinkVBox().visibleProperty().bind(isSignaturkarteProperty().not().and(pinLockedProperty));
      }

      // Reads as (not CANCELED_BY_USER and not SUCCESS) or transition. The menu is therefore
      // usable only in those two end states and only while no transition runs.
      headerContentController.menuButton.disableProperty().bind(
         getUseCase().stateProperty().isNotEqualTo(State.CANCELED_BY_USER)
            .and(getUseCase().stateProperty().isNotEqualTo(State.SUCCESS))
            .or(transitionProperty)
      );
      // Runs one validation right away, so the OK button's validity binding starts from the
      // current, usually empty, input.
      validationManager.validate();
   }

   protected PasswordEvaluationValidation createPasswordEvaluationValidation() {
      return PasswordEvaluationValidation.createForPin(this, this::getNorriviaPasswortField, getPasswordEvaluationMessages());
   }

   protected void initializePinUsage() {
      final boolean isPinEingabeUeberEA = getPinUsage().test(getParentController().getToken());

      if (isPinEingabeUeberEA) {
         LOGGER.debug(de.codecentric.messages.Messages.get().pinEingabeErfolgtUeberEA());
         // Greys out the label together with the field, for example while processing or after
         // autofill.
         getPinLabel().disableProperty().bind(getNorriviaPasswortField().disabledProperty());
         setPasswordContextMenue(getNorriviaPasswortField());

         // PIN automatisch einsetzen, wenn PIN-Caching aktiv ist und der PIN-Status unauffällig ist
         getNorriviaPasswortField().clear();
         boolean autofill = false;
         try {
            // All three conditions must hold. If reading the config or token throws, the error is
            // only logged and autofill stays false, so the user types the PIN by hand.
            autofill = getConfig().isPinCachingEnabled() && AuthenticatorConfiguration.getOldConfig().getCurrentToken().getPinStatus() == Constants.PinState.statusNone && isUsePinCaching();
         } catch (Exception e) {
            LOGGER.error("Fehler bei der Ermittlung des PIN-Status", e);
         }
         if (autofill) {
            // setPin returns the length it filled in. For example, 6 sets the autofill flag and
            // locks the field, while 0 leaves it editable.
            int pinLength = getParentController().getToken().setPin(getNorriviaPasswortField().getStackPane());
            if (pinLength > 0) {
               autoFillScenarioProperty.set(true);
            } else {
               autoFillScenarioProperty.set(false);
            }
         }
      } else {
         LOGGER.debug(de.codecentric.messages.Messages.get().pinEingabeErfolgtAusMiddleware());
         autoFillScenarioProperty.set(false);
         // Deferred to the FX thread. The password field is also removed from the VBox, so in the
         // middleware case only the centred label remains.
         Platform.runLater(() -> {
            getPinLabel().setText(de.codecentric.messages.Messages.get().pinEingabeErfolgtAusMiddleware());
            getNorriviaPasswortField().setVisible(false);
            getPinLabel().setTextAlignment(TextAlignment.CENTER);
            getVBox().getChildren().removeAll(getNorriviaPasswortField());
         });
      }
   }

   /**
    * Hook that subclasses can override to return false and prevent autofill even when PIN caching
    * is enabled.
    */
   protected boolean isUsePinCaching() {
      return true;
   }

   /**
    * Left empty because cancel and the password field get their disabled state from the bindings
    * in onDisplay.
    */
   @Override
   public void enableCancelButton() {

   }

   @Override
   public void disableCancelButton() {

   }

   @Override
   public void enableNorriviaPasswordField() {

   }

   @Override
   public void disableNorriviaPasswordField() {

   }


   /**
    * Package-private, so concrete subclasses must sit in this package. It is tested against the
    * parent controller's token to choose where the PIN is entered.
    */
   abstract Predicate<Token> getPinUsage();


   @Override
   public StatusLabel getStatusLabel() {
      return statusLabel;
   }

   @Override
   public NorriviaPasswordField getNorriviaPasswortField() {
      return norriviaPasswordField;
   }

   @Override
   public VBox getForgotPinLinkVBox() {
      return forgotPinLinkVbox;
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
      return vBox;
   }

   @Override
   public Label getPinLabel() {
      return pinLabel;
   }


   /**
    * Setting WAITING_FOR_USER releases the state-based bindings, which re-enables OK, cancel and
    * the password field.
    */
   @Override
   public void reEnable() {
      super.reEnable();
      unbindServiceProgress();
      getUseCase().setState(State.WAITING_FOR_USER);
   }

   @Override
   public void clearInputsAndMessages() {
      // Clearing the text also fires the listener from setClearExceptionBehavior, if it is
      // installed.
      norriviaPasswordField.getPinField().clear();

      // validationManager is null until onDisplay has run, so the revalidation is skipped before
      // then.
      if (validationManager != null) {
         validationManager.validate();
      }
   }

   @Override
   public void disable() {
      // Only logs; the actual disabling comes from the bindings set up in onDisplay.
      LOGGER.info("Formular deaktiviert");
   }

   @Override
   public void cancel() {
      performMinimalDeactivationOfAllRegisteredNodes();
      // The special path applies only when the use case holds an ErrorCodeException.
      // handleException stores such exceptions on its portal, IO and generic paths, and this path
      // reports the cancel to the use case and returns to the main screen. Any other case goes to
      // the superclass.
      if (getUseCase().hasException() && getUseCase().throwableProperty().get() instanceof ErrorCodeException) {
         LOGGER.info("Benutzer hat die Aktion ({}) abgebrochen", getUseCase().getUseCaseName());

         if (getUseCase() != null) {
            getUseCase().cancelledByUserPressedCancelButton((ErrorCodeException) getUseCase().throwableProperty().get());
         }
         goToMainScreen();
      } else {
         super.cancel();
      }
   }


   @Override
   public void goToForgotPinScreen() {
      // Disabled so the forgot-PIN screen cannot be opened twice while it is already showing.
      forgotPinLink.setDisable(true);
      LOGGER.info("Benutzer ruft Passwort-Vergessen auf.");
      ForgotPinScreen forgotPinScreen = (ForgotPinScreen) getParentController().setScreen(ScreenSpec.FORGOT_PIN, new ForgotPinUseCase());
      // When the forgot-PIN screen closes, earlier PIN errors are dropped and the state returns to
      // WAITING_FOR_USER. The revalidation then recomputes the OK button and the pin-locked
      // bindings.
      forgotPinScreen.addDisposeListener(() -> {
         forgotPinLink.setDisable(false);
         passwordStatusValidation.clearException();
         getUseCase().setState(State.WAITING_FOR_USER);
         getUseCase().clearException();
         validationManager.validate();
      });
   }

   protected final EventHandler<WorkerStateEvent> getDefaultOnFailed() {
      return event -> {
         // A CryptoException wrapping a SecurityDeviceException is unwrapped here, so
         // handleException sees the device error.
         final Throwable throwable = unpackForRelevantThrowable(event.getSource().getException());

         // in handleException erfolgt die On Pin Error Behandlung
         handleException(throwable);
      };
   }


   protected String getContext() {
      // Falls back to the class name when no use case is set, so log lines always carry a label.
      return getUseCase() == null ? getClass().getSimpleName() : getUseCase().getUseCaseName();
   }

   /**
    * Überprüfung ob eine PIN Exception behandelt werden muss
    * dabei kann der PIN Crypto Error gefiltert werden
    * wenn der Rückgabewert 'true' ist, so konnte die Exception korrekt behandelt werden (PIN).
    *
    * @param validation       Validierung, in deren Blacklist die fehlerhafte Eingabe aufgenommen wird.
    * @param initialThrowable zu prüfender Fehler, ggf. in einer CryptoException verpackt
    * @return true, eine PIN Exception konnte behandelt & verarbeitet werden.
    */
   protected boolean handlePinState(final PasswordEvaluationValidation validation, final Throwable initialThrowable) {

      final String context = getContext();
      Throwable throwable = initialThrowable;

      // Unwraps only one level and only for this pairing; other wrappers are checked as they are.
      if (throwable instanceof CryptoException && throwable.getCause() instanceof SecurityDeviceException) {
         throwable = throwable.getCause();
      }

      boolean found = false;
      if (throwable instanceof PinErrorException) {
         LOGGER.error("{}: {}", context, Messages.fromException(throwable));
         found = true;
         validation.addCurrentInputToBlacklist((PinErrorException) throwable);
      }
      return found;
   }


   protected void handleException(Throwable throwable) {
      LOGGER.error("Es ist ein Fehler aufgetreten.", throwable);
      // The helpers' results are checked in a fixed order: PIN error first, then portal
      // connection, then IO, then anything else. A throwable that matches several is therefore
      // handled as a PIN error.
      PinErrorException pinErrorException = ExceptionHelper.getPinErrorException(throwable);
      PortalConnectionException portalConnectionException = ExceptionHelper.getPortalException(throwable);
      IOException ioException = ExceptionHelper.getIOException(throwable);

      if (pinErrorException != null) {
         final String errorMsg = Messages.fromException(pinErrorException.getClass());
         LOGGER.warn("{}: {}", getContext(), errorMsg);

         // Chooses the validation by the current token from the old configuration, not by
         // getPinUsage.
         if (AuthenticatorConfiguration.getOldConfig().getCurrentToken().requiresPinField()) {
            LOGGER.error("PIN Fehler bei Eingabe im EA", pinErrorException);

            passwordEvaluationValidation.addCurrentInputToBlacklist(pinErrorException);

            // A locked PIN moves to an error state, while any other PIN error returns to
            // WAITING_FOR_USER so the user can try again.
            if (pinErrorException instanceof PinLockedException) {
               getUseCase().setState(State.ERROR(errorMsg));
            } else {
               getUseCase().setState(State.WAITING_FOR_USER);
            }
         } else {
            LOGGER.error("PIN Fehler bei Eingabe im Signaturkarten-Lesegerät");
            passwordStatusValidation.setCurrentException(pinErrorException);
            if (pinErrorException instanceof PinLockedException) {
               getUseCase().setState(State.ERROR(errorMsg));
            } else {
               getUseCase().setState(State.WAITING_FOR_USER);
            }
         }
      } else if (portalConnectionException != null) {
         LOGGER.error("{}: {}", getContext(), Messages.fromException(throwable.getCause()));
         // Non-PIN failures end the use case with CANCELED_BY_ERROR and store the throwable, which
         // lets cancel take its ErrorCodeException path.
         getUseCase().setState(State.CANCELED_BY_ERROR(Messages.fromException(portalConnectionException.getClass())));
         getUseCase().setException(throwable);
      } else if (ioException != null) {
         LOGGER.error("{}: {}", getContext(), Messages.fromException(throwable));
         getUseCase().setState(State.CANCELED_BY_ERROR(Messages.fromException(ioException.getClass())));
         getUseCase().setException(throwable);
      } else {
         LOGGER.error("{}: {}", getContext(), Messages.fromException(throwable));
         getUseCase().setState(State.CANCELED_BY_ERROR(Messages.fromException(throwable)));
         getUseCase().setException(throwable);
      }
      // Runs after every branch, but it blacklists input only when the throwable itself, after one
      // unwrap, is a PinErrorException.
      handlePinState(passwordEvaluationValidation, throwable);
   }

   /**
    * Static so the unwrap rule can be used without a screen instance; it returns the input
    * unchanged unless it is a CryptoException caused by a SecurityDeviceException.
    */
   protected static Throwable unpackForRelevantThrowable(Throwable throwable) {
      Throwable ret = throwable;
      if (throwable instanceof CryptoException && throwable.getCause() instanceof SecurityDeviceException) {
         ret = throwable.getCause();
      }
      return ret;
   }


   @Override
   public void checkPinStatusAndShowWarning(AbstractToken token) {
   }

   protected void setClearExceptionBehavior(NorriviaPasswordField norriviaPasswortField) {
      // Any edit to the PIN field clears stored exceptions, so an old PIN error message disappears
      // as soon as the user types again.
      norriviaPasswortField.getPinField().textProperty().addListener((observable, oldText, newText) -> {
         passwordStatusValidation.clearException();
         getUseCase().clearException();
      });
   }

   @Override
   public void setUseCase(E useCase) {
      super.setUseCase(useCase);
      // Keeps useCaseValidation pointing at the same use case as the screen, so minimal and full
      // validation see its state.
      useCaseValidation.setUseCase(useCase);
   }

   public boolean isAutoFillPin() {
      // Reflects the last autofill attempt in initializePinUsage; it is false if no attempt was
      // made or if the filled PIN was empty.
      return autoFillScenarioProperty.get();
   }
}
