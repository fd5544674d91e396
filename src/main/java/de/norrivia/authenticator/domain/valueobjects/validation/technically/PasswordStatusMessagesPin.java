/*
 * Builds the status text shown for PIN entry from three inputs: the PIN state, the current token's
 * error counter and the last PIN error, if any. It looks up the token in the global configuration
 * and picks one of two tables. A SignaturkarteToken gets a shorter table, and any other token gets
 * one that adds a remaining-attempts text. States that a table does not list throw a
 * RuntimeException.
 */
package de.norrivia.authenticator.domain.valueobjects.validation.technically;

import de.codecentric.messages.Messages;
import de.norrivia.authenticator.conf.BaseConfiguration;
import de.norrivia.authenticator.token.AbstractToken;
import de.norrivia.authenticator.token.SignaturkarteToken;
import de.norrivia.client.shared.Constants;
import de.norrivia.client.shared.exceptions.PinErrorException;
import de.norrivia.client.shared.exceptions.PinIncorrectException;
import de.norrivia.client.shared.exceptions.PinLockedException;

public class PasswordStatusMessagesPin implements PasswordStatusMessages {


    @Override
    public String apply(PinErrorException currentPinErrorException, Constants.PinState pinState) {

        String errorMsg = null;
        // errorMsg stays null when there is no exception; it is read only in branches that first
        // check that the exception is non-null.
        if (currentPinErrorException != null) {errorMsg = Messages.fromException(currentPinErrorException.getClass());}

        AbstractToken currentToken = BaseConfiguration.getConfig().getCurrentToken();
        boolean isSig = (currentToken instanceof SignaturkarteToken);

        if (isSig) {
            switch (pinState) {
                case statusNone:
                    return Messages.get().enterPin();
                case statusPreviousPinError:
                    // A counter of zero gets the e_pinLastFail text followed by the enter-PIN
                    // prompt; any other value gets the generic PinIncorrectException status
                    // message.
                    if (currentToken.getPinErrorCounter() == 0) {
                        return Messages.statusMessage(new String[] {Messages.get().e_pinLastFail(), Messages.get().enterPin()});
                    } else {
                        return Messages.statusMessage(new PinIncorrectException());
                    }
                case statusLocked:
                    return Messages.statusMessage(new PinLockedException());
                default:
                    // statusLockedIfPinError has no case in this branch, so for a
                    // SignaturkarteToken that state lands here and throws.
                    throw new RuntimeException("Invalid Pin-State: " + pinState);
            }
        }
        else {
            switch (pinState) {
                case statusNone:
                    return Messages.get().enterPin();
                case statusPreviousPinError:
                    // Three-way choice: a counter of 0 shows e_pinLastFail; otherwise the last
                    // exception's text is shown if one is set, and the enter-PIN prompt if not.
                    // Each is paired with e_pinWrongZweiVersuche.
                    if (currentToken.getPinErrorCounter() == 0) {
                        return Messages.statusMessage(new String[] {
                                Messages.get().e_pinLastFail(),
                                Messages.get().e_pinWrongZweiVersuche()});
                    } else if (currentPinErrorException != null) {
                        return Messages.statusMessage(new String[] {errorMsg, Messages.get().e_pinWrongZweiVersuche()});
                    } else {
                        return Messages.statusMessage(new String[] {Messages.get().enterPin(), Messages.get().e_pinWrongZweiVersuche()});
                    }
                case statusLocked:
                    return Messages.fromException(new PinLockedException());
                case statusLockedIfPinError:
                    // Same three-way choice as statusPreviousPinError, but paired with
                    // e_pinWrongEinVersuch.
                    if (currentToken.getPinErrorCounter() == 0) {
                        return Messages.statusMessage(new String[] {
                                Messages.get().e_pinLastFail(),
                                Messages.get().e_pinWrongEinVersuch()});
                    } else if (currentPinErrorException != null) {
                        return Messages.statusMessage(new String[] {errorMsg, Messages.get().e_pinWrongEinVersuch()});
                    } else {
                        return Messages.statusMessage(new String[] {Messages.get().enterPin(), Messages.get().e_pinWrongEinVersuch()});
                    }
                default:
                    throw new RuntimeException("Invalid Pin-State: " + pinState);
            }
        }
    }
}
