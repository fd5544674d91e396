/*
 * Supplies the status text for a PUK field, chosen from the PUK state alone; the exception
 * argument is never consulted. The current token is read from the global configuration on each
 * call, and signature-card tokens get null instead of a message.
 */
package de.norrivia.authenticator.domain.valueobjects.validation.elsterpasswordfield;

import static de.codecentric.messages.Messages.statusMessage;

import de.codecentric.messages.Messages;
import de.norrivia.authenticator.conf.BaseConfiguration;
import de.norrivia.authenticator.token.SignaturkarteToken;
import de.norrivia.client.shared.Constants;
import de.norrivia.client.shared.exceptions.PinErrorException;

public class PasswordEvaluationMessagesPuk
        implements de.norrivia.authenticator.domain.valueobjects.validation.elsterpasswordfield.PasswordEvaluationMessages {

    @Override
    public String apply(PinErrorException pinErrorException, Constants.PinState pinState) {
        // Signature cards get no PUK message.
        final boolean isSig = BaseConfiguration.getConfig().getCurrentToken() instanceof SignaturkarteToken;
        if (isSig) {
            return null;
        }

        switch (pinState) {
        case statusPreviousPinError:
            // pukIncorrect is paired with fewAttemptsLeft for statusPreviousPinError and with
            // e_pinWrongEinVersuch for statusLockedIfPinError.
            return statusMessage(Messages.get().pukIncorrect(), Messages.get().fewAttemptsLeft());
        case statusLockedIfPinError:
            return statusMessage(Messages.get().pukIncorrect(), Messages.get().e_pinWrongEinVersuch());
        case statusLocked:
            return statusMessage(Messages.get().pukLocked());
        // statusNone and any other state share the default PUK text, so this switch never throws
        // for an unexpected state.
        case statusNone:
        default:
            return statusMessage(Messages.get().pukDefault());
        }
    }

    /**
     * A nested, package-private interface with the same method signature. It is a separate type
     * from the package-level PasswordEvaluationMessages, which the class implements by its fully
     * qualified name.
     */
    @FunctionalInterface
    interface PasswordEvaluationMessages {

        String apply(PinErrorException pinErrorException, Constants.PinState pinState);
    }
}
