/*
 * Builds a message string from a PinErrorException and the current PIN state, and can be passed as
 * a lambda.
 */
package de.norrivia.authenticator.domain.valueobjects.validation.elsterpasswordfield;

import de.norrivia.client.shared.Constants;
import de.norrivia.client.shared.exceptions.PinErrorException;

@FunctionalInterface
public interface PasswordEvaluationMessages {
  String apply(PinErrorException pinErrorException, Constants.PinState pinState);
}
