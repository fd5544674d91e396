/*
 * Runs a screen's registered validations on a background processor, then reports the outcome in
 * four ways: each input field gets an ok or error marker and a tooltip, the screen shows the
 * single most critical message, a validity flag is set, and listeners are called. The static
 * factories build a fixed set of field checks for each screen, choosing PIN length bounds from the
 * token type. Validations must be registered with addValidation before validate() is queued. The
 * constructor starts the processor, and stop() ends it. UI changes are always posted to the JavaFX
 * thread with Platform.runLater, because the validation work itself runs off that thread.
 */
package de.norrivia.authenticator.domain.valueobjects.validation;

import de.codecentric.messages.Messages;
import de.norrivia.authenticator.domain.configuration.AuthenticatorConfiguration;
import de.norrivia.authenticator.domain.usecases.State;
import de.norrivia.authenticator.domain.usecases.UseCase;
import de.norrivia.authenticator.domain.usecases.entschluesseln.EntschluesseleDokumenteUseCase;
import de.norrivia.authenticator.domain.valueobjects.validation.adapter.UiElementAdapter;
import de.norrivia.authenticator.domain.valueobjects.validation.elsterpasswordfield.CapsLockValidation;
import de.norrivia.authenticator.domain.valueobjects.validation.elsterpasswordfield.DefaultPasswordFieldValidation;
import de.norrivia.authenticator.domain.valueobjects.validation.elsterpasswordfield.InvalidCharValidation;
import de.norrivia.authenticator.domain.valueobjects.validation.elsterpasswordfield.MatchingInputValidation;
import de.norrivia.authenticator.domain.valueobjects.validation.elsterpasswordfield.MaxLengthValidation;
import de.norrivia.authenticator.domain.valueobjects.validation.elsterpasswordfield.MinLengthValidation;
import de.norrivia.authenticator.domain.valueobjects.validation.elsterpasswordfield.NewPinValidation;
import de.norrivia.authenticator.domain.valueobjects.validation.elsterpasswordfield.PasswordEvaluationValidation;
import de.norrivia.authenticator.domain.valueobjects.validation.technically.PasswordStatusValidation;
import de.norrivia.authenticator.domain.valueobjects.validation.technically.UseCaseValidation;
import de.norrivia.authenticator.domain.valueobjects.validation.textfield.DefaultTextFieldValidation;
import de.norrivia.authenticator.domain.valueobjects.validation.textfield.RegExTextFieldValidation;
import de.norrivia.authenticator.helper.BindingHelper;
import de.norrivia.authenticator.javafx.controllers.AbstractPinUsageUseCaseScreen;
import de.norrivia.authenticator.javafx.controllers.AbstractScreen;
import de.norrivia.authenticator.javafx.controllers.AbstractUseCaseScreen;
import de.norrivia.authenticator.javafx.controllers.EntschluesseleDokumenteScreen;
import de.norrivia.authenticator.javafx.controllers.Message;
import de.norrivia.authenticator.javafx.controllers.MessageType;
import de.norrivia.authenticator.javafx.ui.NorriviaPasswordField;
import de.norrivia.authenticator.token.AbstractToken;
import de.norrivia.authenticator.token.SignaturkarteToken;
import de.norrivia.authenticator.token.SoftToken;
import de.norrivia.authenticator.token.Token;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Vector;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.binding.ObjectBinding;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.Node;
import javafx.scene.control.TextField;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Controls validation of user input and UI state. Notifies its listeners
 * after each validation run.
 *
 */
public class ValidationManager {

  /**
   * Uses the runtime class, so a subclass logs under its own name.
   */
  protected final Logger LOGGER = LoggerFactory.getLogger(this.getClass());

  /**
   * executes runnables without using the JavaFx-Thread
   */
  private final Processor processor = new Processor();

  /**
   * Method to run tasks async on the processor
   */
  private final Consumer<Runnable> executer = processor::addTask;
  // Property for the validityStatus of the usage
  private final ReadOnlyBooleanWrapper validityProperty = new ReadOnlyBooleanWrapper(false);
  // Indicates, if the UseCase this screen is bound to is in processing state
  private final SimpleBooleanProperty useCaseRunningProperty = new SimpleBooleanProperty(false);
  // The screen the currently visible data belongs to
  private final SimpleObjectProperty<AbstractScreen> abstractScreen = new SimpleObjectProperty<>();
  /**
   * The PUK checks use this value as both the minimum and the maximum, so a PUK must be exactly 15
   * characters long.
   */
  public static final int PUK_LENGTH = 15;
  /**
   * Min and max are equal, so a stick PIN must be exactly 6 characters. These bounds also apply to
   * any token that is neither a SignaturkarteToken nor a SoftToken, and to a null token.
   */
  public static final int MAX_PIN_LENGTH_STICK = 6;
  public static final int MIN_PIN_LENGTH_STICK = 6;
  public static final int MAX_PIN_LENGTH_SIGNATURKARTE = 128;
  public static final int MIN_PIN_LENGTH_SIGNATURKARTE = 1;
  /**
   * SoftToken has no minimum of its own: getMinPinLength falls back to MIN_PIN_LENGTH_STICK, so a
   * soft PIN may be 6 to 10 characters.
   */
  public static final int MAX_PIN_LENGTH_SOFT_PSE = 10;
  /**
   * Kept apart from other validations because validate() groups these by their UI element to build
   * markers and tooltips. addValidation keeps both lists free of equal duplicates.
   */
  private final List<InputValidation<?>> inputValidations = new ArrayList<>();
  private final List<Validation> validations = new ArrayList<>();
  /**
   * Called in list order after each run. The constructor inserts defaultControlActivation first.
   */
  private final List<Consumer<ValidationManager>> listeners = new ArrayList<>();
  /**
   * While the bound use case is PROCESSING, only UseCaseValidation instances pass. Field
   * validations are then neither run nor considered for the displayed message, but they keep the
   * statuses from earlier runs.
   */
  final Predicate<Validation> useCaseValidationFilter = v -> {
    if (useCaseRunningProperty.get()) {
      return v instanceof UseCaseValidation;
    } else {
      return true;
    }
  };

  /**
   * Rejects a null screen. defaultControlActivation is already set here, because instance field
   * initializers run before the constructor body, even though that field is declared last.
   */
  public ValidationManager(AbstractScreen abstractScreen) {
    this.abstractScreen.set(Objects.requireNonNull(abstractScreen));
    // Set the default control to be focused on the first output of validation result
    addListener(defaultControlActivation);
    if (abstractScreen instanceof AbstractUseCaseScreen<?> useCaseScreen) {
      // Follows the chain use case, then its state, then the state type. This makes
      // useCaseRunningProperty true exactly while that type equals PROCESSING, and that property
      // drives useCaseValidationFilter.
      ObjectBinding<State.StateType> userCaseState = BindingHelper.createNestedBinding(
          BindingHelper.createNestedBinding(
              useCaseScreen.useCaseProperty(),
              UseCase::stateProperty),
              State::stateTypeProperty);
      BooleanBinding useCaseRunningBinding =
          BindingHelper.createEqualsBinding(
              State.StateType.PROCESSING,
              userCaseState);
      useCaseRunningProperty.bind(useCaseRunningBinding);
    }
    // Started here so that tasks queued by validate() run. Each manager's processor keeps running
    // until stop() is called.
    processor.start();
  }

  /**
   * Only the use-case check is registered, so validity depends on that validation alone.
   */
  public static ValidationManager createMinimalUsage(AbstractScreen abstractScreen, UseCaseValidation useCaseValidation) {
    ValidationManager validationManager = new ValidationManager(abstractScreen);
    validationManager.addValidation(useCaseValidation);
    return validationManager;
  }

  /**
   * Nothing is registered, so each run finds no blocker: it sets validity to true and clears the
   * screen message.
   */
  public static <E extends UseCase> ValidationManager createDisabledUsage(AbstractScreen abstractScreen) {
    ValidationManager validationManager = new ValidationManager(abstractScreen);
    return validationManager;
  }

  /**
   * Callers get a read-only view, so only validate() changes validity.
   */
  public ReadOnlyBooleanProperty getValidityProperty() {
    return validityProperty.getReadOnlyProperty();
  }

  /**
   * Registers checks for three fields: old PIN, new PIN and confirmation, with length bounds taken
   * from the given token. NewPinValidation relates the old and new fields, and
   * MatchingInputValidation relates the new field and the confirmation. Within one field, tooltip
   * lines keep this registration order, because the per-element lists are built in encounter
   * order.
   */
  public static ValidationManager createForChangePin(
      AbstractScreen screen,
      Token token,
      NorriviaPasswordField oldPinPasswordField,
      NorriviaPasswordField newPinPasswordField,
      NorriviaPasswordField newPinConfirmationPasswordField,
      UseCaseValidation useCaseValidation,
      PasswordEvaluationValidation passwordEvaluationValidation) {
    ValidationManager validationManager = new ValidationManager(screen);
    // Old Password
    validationManager.addValidation(new DefaultPasswordFieldValidation(
        oldPinPasswordField,
        Messages.get().enterCurrentPin()));
    validationManager.addValidation(new CapsLockValidation(oldPinPasswordField));
    validationManager.addValidation(new InvalidCharValidation(
        oldPinPasswordField,
        Messages.get().pinIncorrectTooltip()));
    validationManager.addValidation(new MaxLengthValidation(
        oldPinPasswordField,
        Messages.get().oldPinTooLong(),
        getMaxPinLength(token)));
    validationManager.addValidation(new MinLengthValidation(
        oldPinPasswordField,
        Messages.get().oldPinTooShort(),
        getMinPinLength(token)));
    // New Password
    validationManager.addValidation(new DefaultPasswordFieldValidation(
        newPinPasswordField,
        Messages.get().pinCorrectTooltip()));
    validationManager.addValidation(new CapsLockValidation(newPinPasswordField));
    validationManager.addValidation(new InvalidCharValidation(
        newPinPasswordField,
        Messages.get().pinIncorrectTooltip()));
    validationManager.addValidation(new MinLengthValidation(
        newPinPasswordField,
        Messages.get().newPinTooShort(),
        getMinPinLength(token)));
    validationManager.addValidation(new MaxLengthValidation(
        newPinPasswordField,
        Messages.get().newPinTooLong(),
        getMaxPinLength(token)));
    validationManager.addValidation(new NewPinValidation(
        oldPinPasswordField,
        newPinPasswordField));
    // New Password Confirmation
    validationManager.addValidation(new InvalidCharValidation(
        newPinConfirmationPasswordField,
        Messages.get().pinIncorrectTooltip()));
    validationManager.addValidation(new CapsLockValidation(newPinConfirmationPasswordField));
    validationManager.addValidation(new MatchingInputValidation(newPinPasswordField, newPinConfirmationPasswordField));
    validationManager.addValidation(new DefaultPasswordFieldValidation(
        newPinConfirmationPasswordField,
        Messages.get().enterNewPinConfirmation()));
    validationManager.addValidation(new MinLengthValidation(
        newPinConfirmationPasswordField,
        Messages.get().pinConfirmationTooShort(),
        getMinPinLength(token)));
    validationManager.addValidation(new MaxLengthValidation(
        newPinConfirmationPasswordField,
        Messages.get().pinConfirmationTooLong(),
        getMaxPinLength(token)));
    validationManager.addValidation(useCaseValidation);
    validationManager.addValidation(passwordEvaluationValidation);
    return validationManager;
  }

  /**
   * Checks a PIN and its confirmation for default state, invalid characters and token-specific
   * length, and checks that the two match. The caller supplies the token instead of reading it
   * from the configuration.
   */
  public static ValidationManager createForRequestCertificate_tokenBinding(
      AbstractScreen screen,
      Token token,
      NorriviaPasswordField pinPasswordField,
      NorriviaPasswordField pinConfirmationPasswordField) {
    ValidationManager validationManager = new ValidationManager(screen);
    // Password
    validationManager.addValidation(new DefaultPasswordFieldValidation(
        pinPasswordField,
        Messages.get().pinCorrectTooltip()));
    validationManager.addValidation(new InvalidCharValidation(
        pinPasswordField,
        Messages.get().pinIncorrectTooltip()));
    validationManager.addValidation(new MinLengthValidation(
        pinPasswordField,
        Messages.get().pinTooShort(),
        getMinPinLength(token)));
    validationManager.addValidation(new MaxLengthValidation(
        pinPasswordField,
        Messages.get().pinTooLong(),
        getMaxPinLength(token)));
    // Password Confirmation
    validationManager.addValidation(new DefaultPasswordFieldValidation(
        pinConfirmationPasswordField,
        Messages.get().enterNewPinConfirmation()));
    validationManager.addValidation(new MinLengthValidation(
        pinConfirmationPasswordField,
        Messages.get().pinConfirmationTooShort(),
        getMinPinLength(token)));
    validationManager.addValidation(new MaxLengthValidation(
        pinConfirmationPasswordField,
        Messages.get().pinConfirmationTooLong(),
        getMaxPinLength(token)));

    validationManager.addValidation(new InvalidCharValidation(pinConfirmationPasswordField,
        Messages.get().pinIncorrectTooltip()));
    validationManager.addValidation(new MatchingInputValidation(pinPasswordField, pinConfirmationPasswordField));

    return validationManager;
  }

  /**
   * Reuses the token-binding set and then appends the activation ID and code checks to the same
   * manager.
   */
  public static ValidationManager createForRequestCertificate(
      AbstractScreen screen,
      Token token,
      TextField activationIdField,
      TextField activationCodeField,
      NorriviaPasswordField pinPasswordField,
      NorriviaPasswordField pinConfirmationPasswordField) {
    ValidationManager validationManager = createForRequestCertificate_tokenBinding(
        screen,
        token,
        pinPasswordField,
        pinConfirmationPasswordField);
    addValidationsForActivationData(validationManager, activationIdField, activationCodeField);
    return validationManager;
  }

  public static ValidationManager createForRegisterCertificate(
      AbstractScreen screen,
      TextField activationIdField,
      TextField activationCodeField,
      NorriviaPasswordField passwordField,
      Predicate<Token> pinFieldRequirement,
      UseCaseValidation useCaseValidation,
      PasswordStatusValidation passwordStatusValidation,
      PasswordEvaluationValidation passwordEvaluationValidation) {
    // Builds the PIN or password-status part first, then appends the activation checks.
    ValidationManager validationManager = createForRegisterCertificate_tokenBinding(
        screen,
        passwordField,
        pinFieldRequirement,
        useCaseValidation,
        passwordStatusValidation,
        passwordEvaluationValidation);
    addValidationsForActivationData(validationManager, activationIdField, activationCodeField);
    return validationManager;
  }

  /**
   * The PIN checks depend on the token currently held in the configuration. The use-case
   * validation is appended after either branch.
   */
  public static ValidationManager createForRegisterCertificate_tokenBinding(
      AbstractScreen screen,
      NorriviaPasswordField passwordField,
      Predicate<Token> pinFieldRequirement,
      UseCaseValidation useCaseValidation,
      PasswordStatusValidation passwordStatusValidation,
      PasswordEvaluationValidation passwordEvaluationValidation) {
    ValidationManager validationManager = new ValidationManager(screen);
    addValidationsForPinInput(
            validationManager,
            passwordField,
            pinFieldRequirement,
            passwordEvaluationValidation,
            passwordStatusValidation);
    validationManager.addValidation(useCaseValidation);
    return validationManager;
  }

  /**
   * Reads the current token from the configuration instead of taking it as a parameter. If
   * pinFieldRequirement accepts that token, this registers the field checks with the token's
   * length bounds. Otherwise only passwordStatusValidation stands in for the field.
   */
  private static void addValidationsForPinInput(
          ValidationManager validationManager,
          NorriviaPasswordField passwordField,
          Predicate<Token> pinFieldRequirement,
          PasswordEvaluationValidation passwordEvaluationValidation,
          PasswordStatusValidation passwordStatusValidation) {
    AbstractToken currentToken = AuthenticatorConfiguration.getConfig().getCurrentToken();
    if (pinFieldRequirement.test(currentToken)) {
      validationManager.addValidation(passwordEvaluationValidation);
      // Password
      validationManager.addValidation(new DefaultPasswordFieldValidation(passwordField, Messages.get().enterPin()));
      validationManager.addValidation(new MaxLengthValidation(
              passwordField,
              Messages.get().pinTooLong(),
              getMaxPinLength(currentToken)));
      validationManager.addValidation(new MinLengthValidation(
              passwordField,
              Messages.get().pinTooShort(),
              getMinPinLength(currentToken)));
      // A SignaturkarteToken gets no invalid-character check, so any characters within 1 to 128
      // pass for it.
      if (!(currentToken instanceof SignaturkarteToken)) {
        validationManager.addValidation(new InvalidCharValidation(passwordField, Messages.get().pinIncorrectTooltip()));
      }
      validationManager.addValidation(new CapsLockValidation(passwordField));
    } else {
      validationManager.addValidation(passwordStatusValidation);
    }
  }

  /**
   * Each field gets a default check plus a pattern. The ID pattern is 15 to 25 digits:
   * "123456789012345" (15 digits) fits, while 14 digits do not. The code pattern is three groups
   * of four uppercase letters or digits joined by hyphens: "AB12-CD34-EF56" fits, while
   * "ab12-cd34-ef56" does not. Whether the whole text must match depends on
   * RegExTextFieldValidation.
   */
  private static void addValidationsForActivationData(
      ValidationManager validationManager,
      TextField activationIdField,
      TextField activationCodeField) {
    // Activation-ID
    validationManager.addValidation(
        new DefaultTextFieldValidation(
            activationIdField,
            Messages.get().activationId_default()));
    validationManager.addValidation(
        new RegExTextFieldValidation(
            activationIdField,
            "\\d{15,25}",
            Messages.get().activationId_help()));

    // Activation-Code
    validationManager.addValidation(
        new DefaultTextFieldValidation(
            activationCodeField,
            Messages.get().activationCode_default()));
    validationManager.addValidation(
        new RegExTextFieldValidation(
            activationCodeField,
            "[A-Z0-9]{4,4}-[A-Z0-9]{4,4}-[A-Z0-9]{4,4}",
            Messages.get().activationCode_help()));
  }

  /**
   * Like createForChangePin, but a PUK field replaces the old PIN field. The PUK is checked only
   * for default state and length, not for characters or caps lock.
   */
  public static ValidationManager createForForgotPin(
      AbstractScreen screen,
      Token token,
      NorriviaPasswordField pukNorriviaPasswordField,
      NorriviaPasswordField newPinPasswordField,
      NorriviaPasswordField newPinConfirmationPasswordField,
      UseCaseValidation useCaseValidation,
      PasswordEvaluationValidation passwordEvaluationValidation) {
    ValidationManager validationManager = new ValidationManager(screen);
    // PUK
    validationManager.addValidation(new DefaultPasswordFieldValidation(
        pukNorriviaPasswordField,
        Messages.get().pukDefault()));
    // Min and max share the same message and PUK_LENGTH, so a 14- or 16-character PUK shows the
    // same text.
    validationManager.addValidation(new MinLengthValidation(pukNorriviaPasswordField, Messages.get().pukLength(), PUK_LENGTH));
    validationManager.addValidation(new MaxLengthValidation(pukNorriviaPasswordField, Messages.get().pukLength(), PUK_LENGTH));
    // New Password
    validationManager.addValidation(new DefaultPasswordFieldValidation(
        newPinPasswordField,
        Messages.get().pinCorrectTooltip()));
    validationManager.addValidation(new InvalidCharValidation(
        newPinPasswordField,
        Messages.get().pinIncorrectTooltip()));
    validationManager.addValidation(new MinLengthValidation(
        newPinPasswordField,
        Messages.get().newPinTooShort(),
        getMinPinLength(token)));
    validationManager.addValidation(new MaxLengthValidation(
        newPinPasswordField,
        Messages.get().newPinTooLong(),
        getMaxPinLength(token)));
    // New Password Confirmation
    validationManager.addValidation(new InvalidCharValidation(
        newPinConfirmationPasswordField,
        Messages.get().pinIncorrectTooltip()));
    validationManager.addValidation(new MatchingInputValidation(
        newPinPasswordField,
        newPinConfirmationPasswordField));
    validationManager.addValidation(new DefaultPasswordFieldValidation(
        newPinConfirmationPasswordField,
        Messages.get().enterNewPinConfirmation()));
    validationManager.addValidation(new MinLengthValidation(
        newPinConfirmationPasswordField,
        Messages.get().pinConfirmationTooShort(),
        getMinPinLength(token)));
    validationManager.addValidation(new MaxLengthValidation(
        newPinConfirmationPasswordField,
        Messages.get().pinConfirmationTooLong(),
        getMaxPinLength(token)));
    validationManager.addValidation(useCaseValidation);
    validationManager.addValidation(passwordEvaluationValidation);
    return validationManager;
  }

  /**
   * A SignaturkarteToken gives 1. Everything else gives 6, including SoftToken and null, since a
   * null token is not an instance of any type.
   */
  private static int getMinPinLength(Token token) {
    final int minPinLength;
    if (token instanceof SignaturkarteToken) {
      minPinLength = MIN_PIN_LENGTH_SIGNATURKARTE;
    } else {
      minPinLength = MIN_PIN_LENGTH_STICK;
    }
    return minPinLength;
  }

  /**
   * Checked in order: SignaturkarteToken gives 128, SoftToken gives 10, and anything else
   * (including null) gives 6.
   */
  private static int getMaxPinLength(Token token) {
    final int maxPinLength;
    if (token instanceof SignaturkarteToken) {
      maxPinLength = MAX_PIN_LENGTH_SIGNATURKARTE;
    } else if (token instanceof SoftToken){
      maxPinLength = MAX_PIN_LENGTH_SOFT_PSE;
    } else {
      maxPinLength = MAX_PIN_LENGTH_STICK;
    }
    return maxPinLength;
  }

  public static ValidationManager createBasicUsage(
      AbstractPinUsageUseCaseScreen<?> screen,
      NorriviaPasswordField passwordField,
      PasswordEvaluationValidation passwordEvaluationValidation,
      UseCaseValidation useCaseValidation,
      Predicate<Token> pinFieldRequirement,
      PasswordStatusValidation passwordStatusValidation) {
    Token token = AuthenticatorConfiguration.getOldConfig().getCurrentToken();
    ValidationManager validationManager = new ValidationManager(screen);
    // Both branches end with useCaseValidation. Without a required PIN field,
    // passwordStatusValidation is the only other check.
    if (pinFieldRequirement.test(AuthenticatorConfiguration.getConfig().getCurrentToken())) {
      validationManager.addValidation(passwordEvaluationValidation);
      validationManager.addValidation(new InvalidCharValidation(passwordField, Messages.get().pinIncorrectTooltip()));
      validationManager.addValidation(new MaxLengthValidation(
          passwordField,
          Messages.get().pinTooLong(),
          getMaxPinLength(token)));
      validationManager.addValidation(new MinLengthValidation(
          passwordField,
          Messages.get().pinTooShort(),
          getMinPinLength(token)));
      validationManager.addValidation(new CapsLockValidation(passwordField));
      validationManager.addValidation(useCaseValidation);
    } else {
      validationManager.addValidation(passwordStatusValidation);
      validationManager.addValidation(useCaseValidation);
    }
    return validationManager;
  }

  /**
   * When useCase.nurKlartextDokumente() is true, only the use-case check is registered and no PIN
   * field is validated. Otherwise the PIN checks apply whenever the current token's
   * requiresPinFieldForDecryption accepts it.
   */
  public static <E extends UseCase> ValidationManager createForDecryptDocuments(
      EntschluesseleDokumenteScreen entschluesseleDokumenteScreen,
      EntschluesseleDokumenteUseCase useCase,
      NorriviaPasswordField norriviaPasswordField,
      PasswordEvaluationValidation passwordEvaluationValidation,
      UseCaseValidation useCaseValidation,
      PasswordStatusValidation passwordStatusValidation) {
    if (useCase.nurKlartextDokumente()) {
      ValidationManager validationManager = new ValidationManager(entschluesseleDokumenteScreen);
      validationManager.addValidation(useCaseValidation);
      return validationManager;
    } else {
      return createBasicUsage(
          entschluesseleDokumenteScreen,
          norriviaPasswordField,
          passwordEvaluationValidation,
          useCaseValidation,
          Token::requiresPinFieldForDecryption,
          passwordStatusValidation);
    }
  }

  /**
   * Observers of this object will be notified after validation is finished. Observers are added at the end of the notifier queue.
   * @param listener to call after validation is performed
   */
  public void addListener(Consumer<ValidationManager> listener) {
    // Appends at the current size, so the listener is called after all earlier ones.
    addListener(listeners.size(), listener);
  }

  /**
   * Observers of this object will be notified after validation is finished. Observers are added at the specified index in the notifier queue.
   * @param listener to call after validation is performed
   * @param index of the listener in the notifier queue
   */
  public void addListener(int index, Consumer<ValidationManager>  listener) {
    // Rejects null. An index outside 0..size throws, as List.add(int, E) does.
    listeners.add(index, Objects.requireNonNull(listener));
  }

  /**
   * Removes an observer so it is no longer notified after validation
   */
  private void removeListener(Consumer<ValidationManager> listener) {
    // Removes the first equal entry. defaultControlActivation calls this on itself, which is safe
    // during notification because notifyListeners iterates over a copy.
    listeners.remove(Objects.requireNonNull(listener));
  }

  /**
   * Notifies all observers
   */
  private void notifyListeners() {
    /*
    clone collection so add/remove in observers will not affect this collection.
     */
    new ArrayList<>(listeners).forEach(observer -> observer.accept(this));
  }

  /**
   * Adds a validation to its registry
   * @param validation to add
   */
  public void addValidation(Validation validation) {
    // Duplicates are detected with equals and are not added twice, but setValidationManager is
    // still called for them.
    Objects.requireNonNull(validation);
    // Input validations go to their own list so they can be grouped by UI element. All others are
    // only run and counted.
    if (validation instanceof InputValidation) {
      if (!inputValidations.contains(validation)) {
        inputValidations.add((InputValidation<?>) validation);
      }
    } else {
      if (!validations.contains(validation)) {
        validations.add(validation);
      }
    }
    validation.setValidationManager(this);
  }

  /**
   * Performs validation asynchronously on the processor
   */
  public synchronized void validate() {
    // synchronized only covers queuing the task. The work runs later on the processor thread, in
    // this order: non-UI validations, then field validations grouped per UI element, then
    // validity, screen message and listeners. Validity is computed before the listeners are
    // called, so listeners see the result of this run.
    executer.accept(() -> {
      // validate registered non-UI-validators
      new ArrayList<>(validations).stream()
          .filter(useCaseValidationFilter)
          .forEach(Validation::validate);
      // validate UI-validators only
      new Vector<>(inputValidations).stream()
          .filter(useCaseValidationFilter)
          .collect(Collectors.groupingBy(InputValidation::getUiElementAdapter))
          .forEach((UiElementAdapter uiElementAdapter, List<InputValidation<?>> uiSpecificInputValidations) -> {
            // Built for each UI element: a warn-only element gets the ok marker, and an element
            // with any error gets the error marker.
            List<Validation> warnValidatings = new ArrayList<>();
            List<InputValidation<?>> errorValidatings = new ArrayList<>();
            uiSpecificInputValidations.forEach(Validation::validate);
            // Keeps only statuses above OK and drops later entries whose message equals an earlier
            // one. For example, two checks both reporting pinIncorrectTooltip yield a single
            // tooltip line.
            List<InputValidation<?>> tooltipValidatings = distinct(
                uiSpecificInputValidations
                    .stream()
                    .filter(iv -> iv.getValidationStatus().isHigherThan(ValidationStatus.OK))
                    .toList(),
                Validation::getMessage,
                String::compareTo);
            uiSpecificInputValidations.stream()
                .filter(iv -> iv.getValidationStatus() == ValidationStatus.BLOCKING_WARN)
                .forEach(warnValidatings::add);
            uiSpecificInputValidations.stream()
                .filter(iv -> iv.getValidationStatus() == ValidationStatus.BLOCKING_ERROR)
                .forEach(errorValidatings::add);
            // With no issue on this element, its marker is reset and its tooltip removed.
            if (tooltipValidatings.isEmpty()) {
              Platform.runLater(() -> {
                uiElementAdapter.markAsOk();
                uiElementAdapter.setToolTip(null, null);
              });
            } else {
              // The element is first reset to ok, so a status above OK that is neither a blocking
              // warn nor a blocking error leaves it marked ok, with only a tooltip.
              Platform.runLater(uiElementAdapter::markAsOk);
              // The worst status on the element chooses the tooltip icon. A null result gives no
              // icon.
              ValidationStatus maxValidationStatus = ValidationStatus.getMax(tooltipValidatings.stream()
                  .map(InputValidation::getValidationStatus)
                  .toList());
              String msg;
              // One issue shows its message as it is. Two messages "A" and "B" become "- A\n- B".
              if (tooltipValidatings.size() == 1) {
                msg = tooltipValidatings.get(0).getMessage();
              } else {
                msg = "- " + tooltipValidatings.stream().map(InputValidation::getMessage).collect(Collectors.joining("\n- "));
              }
              // A pipe in a message starts a new line, so "A|B" shows as "A" and "B" on two lines.
              if (msg != null) {
                msg = msg.replaceAll("\\|", "\n");
              }
              // Copied into a final local so the runLater lambda can capture it.
              String fmsg = msg;
              Platform.runLater(
                  () -> uiElementAdapter.setToolTip(
                      fmsg,
                      maxValidationStatus == null ? null : maxValidationStatus.getIcon()));
              if (!warnValidatings.isEmpty() && errorValidatings.isEmpty()) {
                Platform.runLater(uiElementAdapter::markAsOk);
              } else if (!errorValidatings.isEmpty()) {
                Platform.runLater(uiElementAdapter::markAsError);
              }
            }
          });
      // sammle alle blocker
      List<Validation> blockingValidations = getAllValidations().stream()
          .filter(iv -> iv.getValidationStatus().isBlocker())
          .toList();
      // Counts blockers over all validations without useCaseValidationFilter, so while a use case
      // is processing, field statuses from earlier runs still affect validity.
      validityProperty.set(blockingValidations.isEmpty());
      showUserMessage();
      notifyListeners();
      showDebugInfo();
    });
  }

  /**
   * Gives the same message showUserMessage would display, or empty if no validation is selected.
   */
  public Optional<String> getUserMessage() {
    return getMostCriticalValidation().map(Validation::getMessage);
  }

  /**
   * Lets callers observe when the processor has no pending validation task.
   */
  public BooleanBinding idleProperty() {
    return processor.idleProperty();
  }

  /**
   * Displays notification if the user should be noticed.
   */
  private void showUserMessage() {
    // Reads the result on the processor thread and updates the screen on the JavaFX thread.
    // BLOCKING_TRIVIAL only reaches this point through a focused field, since the overall maximum
    // excludes it. It is shown as a plain message with links disabled, while other statuses take
    // their message type from the status. If nothing is selected, the message is cleared.
    getMostCriticalValidation().ifPresentOrElse(
            mostCriticalValidation -> {
                ValidationResult validationResult = mostCriticalValidation.validationResultProperty().get();
                String text = validationResult.getMessage();
                Platform.runLater(() -> {
                  if (validationResult.getValidationStatus() == ValidationStatus.BLOCKING_TRIVIAL) {
                    abstractScreen.get().showMessage(new Message().withText(text).withLinkEnabled(false).withMessageType(MessageType.NONE));
                  } else {
                    abstractScreen.get().showMessage(
                            new Message()
                                    .withText(text)
                                    .withMessageType(validationResult.getValidationStatus().getMessageType())
                    );
                  }
                });
            },
            () -> Platform.runLater(() -> abstractScreen.get().clearMessage())
    );
  }

  private void showDebugInfo() {
  }

  /**
   * Keeps the first element for each attribute value and preserves the input order. Every element
   * is compared with every kept one, so cost grows with the square of the list size.
   */
  private <E, V> List<E> distinct(List<E> list, Function<E, V> attributeGetter, Comparator<V> comparator) {
    List<E> result = new ArrayList<>();
    list.forEach(el -> {
      V elAttr = attributeGetter.apply(el);
      boolean noneMatch = result.stream().noneMatch(o -> {
        V oAttr = attributeGetter.apply(o);
        return comparator.compare(elAttr, oAttr) == 0;
      });
      if (noneMatch) {
        result.add(el);
      }
    });
    return result;
  }

  /**
   * Returns the most critical validation of all registered validations.
   *
   * @return The most critical Validation
   */
  private Optional<Validation> getMostCriticalValidation() {
    // A focused field's worst issue above OK wins over the overall worst issue, which must be
    // above BLOCKING_TRIVIAL. For ties, Stream.max keeps the earlier element, and input
    // validations come first in getAllValidations. If neither filter leaves anything, the result
    // is empty.
    final Comparator<Validation> comparator = Comparator.comparing(Validation::getValidationStatus);
    final List<Validation> allValidations = getAllValidations();
    final Validation maxCriticalValidation = allValidations
        .stream()
        .filter(iv -> iv.getValidationStatus().isHigherThan(ValidationStatus.BLOCKING_TRIVIAL))
        .filter(useCaseValidationFilter)
        .max(comparator)
        .orElse(null);
    final Validation selectedValidation = allValidations
        .stream()
        .filter(InputValidation.class::isInstance)
        .filter(iv -> ((InputValidation)iv).getUiElementAdapter().isFocused())
        .filter(iv -> iv.getValidationStatus().isHigherThan(ValidationStatus.OK))
        .filter(useCaseValidationFilter)
        .max(comparator)
        .orElse(maxCriticalValidation);
    return Optional.ofNullable(selectedValidation);
  }

  /**
   * A fresh list on each call, with input validations before the others, which decides ties in
   * getMostCriticalValidation.
   */
  private List<Validation> getAllValidations() {
    List<Validation> allValidations = new ArrayList<>();
    allValidations.addAll(inputValidations);
    allValidations.addAll(validations);
    return allValidations;
  }

  /**
   * Get the validataion status of the useCase
   * @return true if not error was detected, else false
   */
  public boolean isValid() {
    // Reflects the last completed run, and is false before the first run finishes.
    return validityProperty.get();
  }

  /**
   * Returns OK when no validation is selected, including when the only issues are at or below
   * BLOCKING_TRIVIAL on unfocused fields.
   */
  public ValidationStatus getMaxSeverity() {
    return getMostCriticalValidation()
        .map(Validation::getValidationStatus)
        .orElse(ValidationStatus.OK);
  }

  /**
   * Ends the processor started by the constructor. Validations queued after this are not expected
   * to run.
   */
  public void stop() {
    processor.stop();
  }

  /**
   * Runs once after the first validation: it focuses the OK button if the input is valid, and the
   * screen's initial focus control otherwise. It is called on the processor thread, so focusing is
   * posted to the JavaFX thread. If the node is not yet in a scene, focusing waits until a scene
   * is attached. The listener then removes itself, so later runs do not move the focus.
   */
  private Consumer<ValidationManager> defaultControlActivation = new Consumer<>() {
    @Override
    public void accept(ValidationManager validationManager) {
      final Node defaultNode;
      if (validationManager.isValid()) {
        defaultNode = abstractScreen.get().getOkButton();
      } else {
        defaultNode = abstractScreen.get().getInitialFocusControl();
      }
      if (defaultNode.getScene() == null) {
        defaultNode.sceneProperty().addListener((observable, oldScene, newScene) -> {
          if (newScene != null) {
            LOGGER.trace("Erstmalige Validierung setzt den Default-Focus auf {}", defaultNode);
            Platform.runLater(defaultNode::requestFocus);
          }
        });
      } else {
        LOGGER.trace("Erstmalige Validierung setzt den Default-Focus auf {}", defaultNode);
        Platform.runLater(defaultNode::requestFocus);
      }
      removeListener(this); // remove to not focus again
    }
  };
}
