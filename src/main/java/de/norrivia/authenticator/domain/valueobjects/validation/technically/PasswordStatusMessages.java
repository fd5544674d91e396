/*
 * Single-method contract that builds the status text for a PIN error and PIN state.
 */
package de.norrivia.authenticator.domain.valueobjects.validation.technically;

import de.norrivia.client.shared.Constants;
import de.norrivia.client.shared.exceptions.PinErrorException;

@FunctionalInterface
public interface PasswordStatusMessages {
    String apply(PinErrorException exception, Constants.PinState pinState);
}
