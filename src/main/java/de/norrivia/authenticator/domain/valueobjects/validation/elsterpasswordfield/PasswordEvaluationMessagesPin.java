/*
 * Builds the status text shown for a PIN field from the current PIN state and an optional PIN
 * error. The single apply method reads the current token from the global configuration on every
 * call and picks one of two switch tables. The signature-card table can read the password field's
 * text. The table for other tokens never touches the field; in the two warning states it adds
 * e_pinWrongZweiVersuche or e_pinWrongEinVersuch as a second message. The screen decides whether a
 * cached-PIN message wins in statusNone, and the default message fills in wherever no error
 * applies.
 */
package de.norrivia.authenticator.domain.valueobjects.validation.elsterpasswordfield;

import static de.codecentric.messages.Messages.statusMessage;

import de.codecentric.messages.Messages;
import de.norrivia.authenticator.conf.BaseConfiguration;
import de.norrivia.authenticator.javafx.controllers.AbstractPinUsageUseCaseScreen;
import de.norrivia.authenticator.javafx.ui.NorriviaPasswordField;
import de.norrivia.authenticator.token.AbstractToken;
import de.norrivia.authenticator.token.SignaturkarteToken;
import de.norrivia.client.shared.Constants;
import de.norrivia.client.shared.exceptions.PinErrorException;
import de.norrivia.client.shared.exceptions.PinLockedException;

import java.util.Objects;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;

public class PasswordEvaluationMessagesPin implements PasswordEvaluationMessages {

    private final AbstractPinUsageUseCaseScreen<?> screen;
    /**
     * Resolved through get() at the moment of use. Only the signature-card warning branches call
     * it, and they throw a RuntimeException if it yields null.
     */
    private final Supplier<NorriviaPasswordField> passwordFieldSupplier;
    private final String defaultMessage;

    public PasswordEvaluationMessagesPin(AbstractPinUsageUseCaseScreen<?> screen,
            Supplier<NorriviaPasswordField> passwordFieldSupplier, String defaultMessage) {
        // All three arguments are required, so a null fails at construction with a
        // NullPointerException from requireNonNull.
        this.screen = Objects.requireNonNull(screen);
        this.passwordFieldSupplier = Objects.requireNonNull(passwordFieldSupplier);
        this.defaultMessage = Objects.requireNonNull(defaultMessage);
    }

    @Override
    public String apply(PinErrorException currentPinErrorException, Constants.PinState pinState) {
        // The text is looked up by the exception's class, not by the instance, and is null when no
        // exception was passed.
        final String errorMsg = currentPinErrorException == null ? null : Messages.fromException(currentPinErrorException.getClass());

        // The token is fetched on each call, so one instance gives signature-card or other
        // messages depending on which token is current at that moment.
        final AbstractToken currentToken = BaseConfiguration.getConfig().getCurrentToken();
        final boolean isSig = currentToken instanceof SignaturkarteToken;
        if (isSig) {
            switch (pinState) {
            case statusNone:
                // A cached PIN takes precedence over both the default text and any error.
                if (screen.isAutoFillPin()) {
                    return statusMessage(Messages.get().pinCached());
                } else if (currentPinErrorException == null) {
                    return statusMessage(defaultMessage);
                } else {
                    return statusMessage(errorMsg);
                }
            case statusPreviousPinError:
                // A zero error counter gives e_pinLastFail plus the default message, whatever the
                // input or exception.
                if (currentToken.getPinErrorCounter() == 0) {
                    return statusMessage(Messages.get().e_pinLastFail(), defaultMessage);
                } else {
                    if (this.passwordFieldSupplier.get() == null) {
                        throw new RuntimeException("Kein Passwortfeld verfügbar");
                    }
                    if (currentPinErrorException == null) {
                        // With no exception, the result depends on the field's text. Empty input
                        // shows the warning pair with the default message, while any typed text
                        // yields an empty string.
                        final String pinText = this.passwordFieldSupplier.get().getTextField().getText();
                        if (StringUtils.isEmpty(pinText)) {
                            return statusMessage(errorMsg, defaultMessage);
                        } else {
                            return "";
                        }
                    } else {
                        // Here the exception instance itself is formatted, rather than the
                        // class-based errorMsg.
                        return statusMessage(currentPinErrorException);
                    }
                }
            case statusLockedIfPinError:
                // Same shape as statusPreviousPinError, except that a zero counter shows
                // e_pinWrongEinVersuch instead of e_pinLastFail.
                if (currentToken.getPinErrorCounter() == 0) {
                    return statusMessage(Messages.get().e_pinWrongEinVersuch(), defaultMessage);
                } else {
                    if (this.passwordFieldSupplier.get() == null) {
                        throw new RuntimeException("Kein Passwortfeld verfügbar");
                    }
                    if (currentPinErrorException == null) {
                        final String pinText = this.passwordFieldSupplier.get().getTextField().getText();
                        if (StringUtils.isEmpty(pinText)) {
                            return statusMessage(errorMsg, defaultMessage);
                        } else {
                            return "";
                        }
                    } else {
                        return statusMessage(currentPinErrorException);
                    }
                }
            case statusLocked:
                return statusMessage(new PinLockedException());
            default:
                // Unknown states fail with an exception instead of returning a message.
                throw new RuntimeException("Invalid Pin-State: " + pinState);
            }
        } else {
            switch (pinState) {
            case statusNone:
                if (screen.isAutoFillPin()) {
                    return statusMessage(Messages.get().pinCached());
                } else if (currentPinErrorException == null) {
                    return statusMessage(defaultMessage);
                } else {
                    return statusMessage(errorMsg);
                }
            case statusPreviousPinError:
                // For other tokens the second message is fixed per state. Only the first part
                // varies: e_pinLastFail at a zero counter, otherwise the default text or the error
                // text.
                if (currentToken.getPinErrorCounter() == 0) {
                    return statusMessage(Messages.get().e_pinLastFail(), Messages.get().e_pinWrongZweiVersuche());
                } else {
                    if (currentPinErrorException == null) {
                        return statusMessage(defaultMessage, Messages.get().e_pinWrongZweiVersuche());
                    } else {
                        return statusMessage(errorMsg, Messages.get().e_pinWrongZweiVersuche());
                    }
                }
            case statusLockedIfPinError:
                if (currentToken.getPinErrorCounter() == 0) {
                    return statusMessage(Messages.get().e_pinLastFail(), Messages.get().e_pinWrongEinVersuch());
                } else {
                    if (currentPinErrorException == null) {
                        return statusMessage(defaultMessage, Messages.get().e_pinWrongEinVersuch());
                    } else {
                        return statusMessage(errorMsg, Messages.get().e_pinWrongEinVersuch());
                    }
                }
            case statusLocked:
                // Unlike the signature-card branch, this returns the fromException result for a
                // new PinLockedException directly, without statusMessage.
                return Messages.fromException(new PinLockedException());
            default:
                throw new RuntimeException("Invalid Pin-State: " + pinState);

            }
        }
    }

}
