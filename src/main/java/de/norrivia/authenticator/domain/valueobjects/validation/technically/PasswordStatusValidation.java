/*
 * Turns the current token's PIN state into a validation result and a locked flag that the UI can
 * observe. validate reads the state through the supplied function and picks a status. It then asks
 * the PasswordStatusMessages strategy for the text, passing the last exception stored by
 * setCurrentException. That exception is kept across validations until clearException drops it and
 * unlocks the flag.
 */
package de.norrivia.authenticator.domain.valueobjects.validation.technically;

import de.norrivia.authenticator.domain.configuration.AuthenticatorConfiguration;
import de.norrivia.authenticator.domain.valueobjects.validation.ValidationResult;
import de.norrivia.authenticator.domain.valueobjects.validation.ValidationStatus;
import de.norrivia.authenticator.token.AbstractToken;
import de.norrivia.authenticator.util.ThrowingFunction;
import de.norrivia.client.shared.Constants;
import de.norrivia.client.shared.exceptions.PinErrorException;
import de.norrivia.client.shared.exceptions.SecurityDeviceException;

import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;

public class PasswordStatusValidation extends ExceptionValidation {

    private final ReadOnlyBooleanWrapper pinLockedProperty = new ReadOnlyBooleanWrapper(false);

    private final ThrowingFunction<AbstractToken, Constants.PinState, SecurityDeviceException> statusSupplier;
    private final PasswordStatusMessages messages;
    private PinErrorException pinErrorException;

    public PasswordStatusValidation(PasswordStatusMessages messages) {
        // Defaults the state lookup to the token's own getPinStatus; the other constructor lets a
        // different lookup be injected.
        this(AbstractToken::getPinStatus, messages);
    }

    public PasswordStatusValidation(ThrowingFunction<AbstractToken, Constants.PinState, SecurityDeviceException> statusSupplier,
                                    PasswordStatusMessages messages) {
        this.statusSupplier = statusSupplier;
        this.messages = messages;
    }

    @Override
    public synchronized void validate() {
        try {
            AbstractToken currentToken = AuthenticatorConfiguration.getOldConfig().getCurrentToken();
            Constants.PinState pinState = statusSupplier.apply(currentToken);

            switch (pinState) {
                case statusPreviousPinError:
                case statusLockedIfPinError:
                    // Example: a counter of 0 gives NON_BLOCKING_WARN and a counter of 2 gives
                    // NON_BLOCKING_ERROR; both take their text from the strategy in the same way.
                    if (currentToken.getPinErrorCounter() == 0) {
                        setValidationResult(ValidationStatus.NON_BLOCKING_WARN, messages.apply(pinErrorException, pinState));
                    } else {
                        setValidationResult(ValidationStatus.NON_BLOCKING_ERROR, messages.apply(pinErrorException, pinState));
                    }
                    pinLockedProperty.set(false);
                    break;
                case statusLocked:
                    setValidationResult(ValidationStatus.BLOCKING_ERROR, messages.apply(pinErrorException, pinState));
                    pinLockedProperty.set(true);
                    break;
                default:
                    setValidationResult(ValidationResult.OK);
                    pinLockedProperty.set(false);
            }
        } catch (Exception e) {
            // Any failure ends here as UNKNOWN, including a SecurityDeviceException from the
            // lookup, a null token, or a RuntimeException thrown by the message strategy;
            // pinLockedProperty keeps its previous value.
            setValidationResult(ValidationStatus.UNKNOWN, "Der Token-Status konnte nicht ausgewertet werden.");
        }
    }

    public ReadOnlyBooleanProperty getPinLockedProperty() {
        // Exposes a read-only view, so only this class can change the flag.
        return pinLockedProperty.getReadOnlyProperty();
    }

    public void setCurrentException(PinErrorException pinErrorException) {
        this.pinErrorException = pinErrorException;
    }

    public void clearException() {
        LOGGER.trace("Leere Fehlerstatus");
        pinErrorException = null;
        pinLockedProperty.set(false);
    }

}
