/*
 * Raised when the password is locked; every instance carries PASSWORT_LOCKED, with an optional
 * detail message or Throwable.
 */
package de.norrivia.authenticator.server.exceptions;

import de.norrivia.authenticator.conf.NorriviaReturnCode;
import de.norrivia.authenticator.util.ErrorCodeException;

/**
 * Wird geworfen, wenn das Passwort gesperrt ist.
 */
public class PasswortLockedException extends ErrorCodeException {

  /**
   * Must change whenever the serialized form changes incompatibly, or reading older serialized
   * instances fails with InvalidClassException.
   */
  private static final long serialVersionUID = 742809812545908568L;

  public PasswortLockedException() {
    super(NorriviaReturnCode.PASSWORT_LOCKED);
  }

  public PasswortLockedException(final String message) {
    super(message, NorriviaReturnCode.PASSWORT_LOCKED);
  }

  public PasswortLockedException(final Throwable throwable) {
    super(throwable, NorriviaReturnCode.PASSWORT_LOCKED);
  }

}
