/*
 * Builds status text for PUK entry from the PIN state alone; the passed exception is ignored. For
 * a SignaturkarteToken it returns null, so callers receive no message.
 */
package de.norrivia.authenticator.domain.valueobjects.validation.technically;

import de.codecentric.messages.Messages;
import de.norrivia.authenticator.conf.BaseConfiguration;
import de.norrivia.authenticator.token.SignaturkarteToken;
import de.norrivia.client.shared.Constants;
import de.norrivia.client.shared.exceptions.PinErrorException;

public class PasswordStatusMessagesPuk implements PasswordStatusMessages {
    @Override
    public String apply(PinErrorException pinErrorException, Constants.PinState pinState) {

        boolean isSig = BaseConfiguration.getConfig().getCurrentToken() instanceof SignaturkarteToken;

        if (isSig) { return null; }

        switch (pinState) {
            case statusNone:
                //Enter PUK
                return Messages.statusMessage(new String[] {Messages.get().pukDefault()});
            case statusPreviousPinError:
                return Messages.statusMessage(new String[]{Messages.get().fewAttemptsLeft()});
            case statusLockedIfPinError:
                return Messages.statusMessage(new String[]{Messages.get().e_pinWrongEinVersuch()});
            case statusLocked:
                return Messages.statusMessage(new String[]{Messages.get().pukLocked()});
            // Any state not listed falls back to the same pukDefault text as statusNone instead of
            // throwing, unlike the PIN variant.
            default:
                return Messages.statusMessage(new String[]{Messages.get().pukDefault()});
        }
    }
}
