/*
 * Validates a PIN or PUK field against the token's state and a blacklist of inputs, then sets a
 * validation status and message for the field. The two factories choose the state lookup, the
 * message function and the blacklist. validate reads the current token and the field text and
 * derives a base status. A switch on the state then settles the final status and asks the message
 * function for the text. A read-only property reports whether the last completed pass saw
 * statusLocked. addCurrentInputToBlacklist records a rejected input and then calls
 * validateManager.
 */
package de.norrivia.authenticator.domain.valueobjects.validation.elsterpasswordfield;

import de.norrivia.authenticator.conf.BaseConfiguration;
import de.norrivia.authenticator.domain.valueobjects.validation.ValidationStatus;
import de.norrivia.authenticator.javafx.controllers.AbstractPinUsageUseCaseScreen;
import de.norrivia.authenticator.javafx.ui.NorriviaPasswordField;
import de.norrivia.authenticator.token.AbstractToken;
import de.norrivia.authenticator.token.BlackList;
import de.norrivia.authenticator.token.SignaturkarteToken;
import de.norrivia.authenticator.util.ThrowingFunction;
import de.norrivia.client.shared.Constants;
import de.norrivia.client.shared.exceptions.PinErrorException;
import de.norrivia.client.shared.exceptions.PinIncorrectException;
import de.norrivia.client.shared.exceptions.SecurityDeviceException;

import java.util.Objects;
import java.util.function.Supplier;

import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;

import org.apache.commons.lang3.StringUtils;

public class PasswordEvaluationValidation extends NorriviaPasswordFieldValidation {

    /**
     * Written only at the end of a validate pass that gets through the switch. A
     * SecurityDeviceException or an invalid state leaves the previous value in place.
     */
    private final ReadOnlyBooleanWrapper pinLockedProperty = new ReadOnlyBooleanWrapper(false);
    private final AbstractPinUsageUseCaseScreen<?> screen;
    /**
     * Maps the token to its PIN or PUK state, depending on the factory. It may throw
     * SecurityDeviceException, which validate catches.
     */
    private final ThrowingFunction<AbstractToken, Constants.PinState, SecurityDeviceException> statusSupplier;
    private final PasswordEvaluationMessages statusMessageFunction;
    /**
     * Taken from the token that is current when the factory runs, whereas validate re-reads the
     * current token on every pass.
     */
    private final BlackList blacklist;

    private PasswordEvaluationValidation(AbstractPinUsageUseCaseScreen<?> screen,
            Supplier<NorriviaPasswordField> norriviaPasswordField,
            ThrowingFunction<AbstractToken, Constants.PinState, SecurityDeviceException> statusSupplier,
            PasswordEvaluationMessages statusMessageFunction, BlackList blacklist) {
        super(norriviaPasswordField, "ignored");
        this.screen = Objects.requireNonNull(screen);
        this.statusSupplier = Objects.requireNonNull(statusSupplier);
        this.statusMessageFunction = Objects.requireNonNull(statusMessageFunction);
        this.blacklist = Objects.requireNonNull(blacklist);
    }

    public static PasswordEvaluationValidation createForPin(AbstractPinUsageUseCaseScreen<?> screen,
            Supplier<NorriviaPasswordField> norriviaPasswordFieldSupplier, PasswordEvaluationMessages passwordEvaluationMessages) {
        // The caller supplies the message function, for example a PasswordEvaluationMessagesPin,
        // along with the PIN blacklist.
        return new PasswordEvaluationValidation(screen, norriviaPasswordFieldSupplier,AbstractToken::getPinStatus,
                passwordEvaluationMessages, BaseConfiguration.getConfig().getCurrentToken().getBlacklistManager().getPinBlacklist());
    }

    public static PasswordEvaluationValidation createForPuk(AbstractPinUsageUseCaseScreen<?> screen,
            Supplier<NorriviaPasswordField> norriviaPasswordField) {
        // The PUK variant fixes the message function to PasswordEvaluationMessagesPuk and uses the
        // PUK blacklist.
        return new PasswordEvaluationValidation(screen, norriviaPasswordField, AbstractToken::getPukStatus,
                new PasswordEvaluationMessagesPuk(), BaseConfiguration.getConfig().getCurrentToken().getBlacklistManager()
                        .getPukBlacklist());
    }

    @Override
    public synchronized void validate() {
        try {
            final AbstractToken token = BaseConfiguration.getConfig().getCurrentToken();
            final Constants.PinState pinState = statusSupplier.apply(token);
            final String currentInput = getUiElement().getPinField().getText();

            // Base status, used by the switch wherever it does not set its own. A blacklisted
            // input is BLOCKING_ERROR in every state. In any other state than statusNone the rest
            // is NON_BLOCKING_WARN, because all three inner branches agree. In statusNone, empty
            // input gives BLOCKING_TRIVIAL, an auto-filled PIN gives OK_ALWAYS_SHOW, and anything
            // else gives OK.
            ValidationStatus validationStatus;
            if (blacklist.isBlackListed(currentInput)) {
                validationStatus = ValidationStatus.BLOCKING_ERROR;
            } else if (pinState != Constants.PinState.statusNone) {
                if (token.getPinErrorCounter() == 0) {
                    validationStatus = ValidationStatus.NON_BLOCKING_WARN;
                } else if (StringUtils.isEmpty(currentInput)) {
                    validationStatus = ValidationStatus.NON_BLOCKING_WARN;
                } else {
                    validationStatus = ValidationStatus.NON_BLOCKING_WARN;
                }
            } else {
                if (StringUtils.isEmpty(currentInput)) {
                    validationStatus = ValidationStatus.BLOCKING_TRIVIAL;
                } else if (screen.isAutoFillPin()) {
                    validationStatus = ValidationStatus.OK_ALWAYS_SHOW;
                } else {
                    validationStatus = ValidationStatus.OK;
                }
            }

            // The switch can override the base status. For example, statusLocked yields
            // BLOCKING_ERROR even for input that is not blacklisted.
            switch (pinState) {
            case statusPreviousPinError:
                // Signaturkarte: Blacklist vor dem Fehlerzähler prüfen
                if (BaseConfiguration.getConfig().getCurrentToken() instanceof SignaturkarteToken) {
                    if (blacklist.isBlackListed(currentInput)) {
                        final PinErrorException blacklistReason = blacklist.getBlacklistReason(currentInput);
                        setValidationResult(ValidationStatus.BLOCKING_ERROR,
                                statusMessageFunction.apply(blacklistReason, pinState));
                    } else {
                        // Signature card with input not on the blacklist: a zero counter keeps the
                        // base NON_BLOCKING_WARN, and otherwise the result is OK_ALWAYS_SHOW.
                        if (token.getPinErrorCounter() == 0) {
                            setValidationResult(validationStatus,
                                    statusMessageFunction.apply(null, pinState));
                        } else {
                            setValidationResult(ValidationStatus.OK_ALWAYS_SHOW,
                                    statusMessageFunction.apply(null, pinState));
                        }
                    }
                } else {
                    // Other tokens check the counter before the blacklist. With a zero counter, a
                    // blacklisted input still gets BLOCKING_ERROR from the base status, but its
                    // message is built without the blacklist reason.
                    if (token.getPinErrorCounter() == 0) {
                        setValidationResult(validationStatus,
                                statusMessageFunction.apply(null, pinState));
                    } else if (blacklist.isBlackListed(currentInput)) {
                        final PinErrorException blacklistReason = blacklist.getBlacklistReason(currentInput);
                        setValidationResult(validationStatus,
                                statusMessageFunction.apply(blacklistReason, pinState));
                    } else {
                        setValidationResult(validationStatus,
                                statusMessageFunction.apply(null, pinState));
                    }
                }
                break;
            case statusLockedIfPinError:
                // A blacklisted input blocks, and its reason goes into the message; otherwise the
                // base NON_BLOCKING_WARN applies.
                if (blacklist.isBlackListed(currentInput)) {
                    final PinErrorException blacklistReason = blacklist.getBlacklistReason(currentInput);
                    setValidationResult(ValidationStatus.BLOCKING_ERROR,
                            statusMessageFunction.apply(blacklistReason, pinState));
                } else {
                    setValidationResult(validationStatus,
                            statusMessageFunction.apply(null, pinState));
                }
                break;
            case statusLocked:
                // statusLocked always blocks, regardless of the input.
                setValidationResult(ValidationStatus.BLOCKING_ERROR,
                        statusMessageFunction.apply(null, pinState));
                break;
            case statusNone:
                if (blacklist.isBlackListed(currentInput)) {
                    final PinErrorException blacklistReason = blacklist.getBlacklistReason(currentInput);
                    String message = statusMessageFunction.apply(blacklistReason, pinState);
                    // isBlank also catches null, such as the PUK messages return for signature
                    // cards. In that case a second apply call is made with a
                    // PinIncorrectException.
                    if (StringUtils.isBlank(message)) {
                        // If there is no message for the blacklist reason, we take the message for a regular pin failure here.
                        message = statusMessageFunction.apply(new PinIncorrectException(), pinState);
                    }
                    setValidationResult(ValidationStatus.BLOCKING_ERROR, message);
                } else {
                    // The base status for statusNone here is BLOCKING_TRIVIAL, OK_ALWAYS_SHOW or
                    // OK.
                    setValidationResult(validationStatus,
                            statusMessageFunction.apply(null, pinState));
                }
                break;
            default:
                // Thrown past the catch, which only handles SecurityDeviceException, so
                // pinLockedProperty is not updated.
                throw new RuntimeException("Invalid Pin-State: " + pinState);

            }
            this.pinLockedProperty.set(pinState == Constants.PinState.statusLocked);
        } catch (SecurityDeviceException e) {
            // Raised by the state lookup. The field gets UNKNOWN, and pinLockedProperty keeps its
            // last value.
            setValidationResult(ValidationStatus.UNKNOWN, "Der Token-Status konnte nicht ausgewertet werden.");
        }
    }

    public void addCurrentInputToBlacklist(PinErrorException reason) {
        // Stores the field's current text with the reason, so later passes find it through
        // isBlackListed and getBlacklistReason. validateManager runs only after the entry exists.
        blacklist.add(getUiElement().getPinField().getText(), reason);
        validateManager();
    }

    public ReadOnlyBooleanProperty getPinLockedProperty() {
        // Callers receive a read-only view; only validate writes the value.
        return pinLockedProperty.getReadOnlyProperty();
    }

}
