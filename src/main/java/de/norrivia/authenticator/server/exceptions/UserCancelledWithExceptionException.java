/*
 * Signals that the user aborted an action because of an error; the return code is always
 * ABBRUCH_DURCH_FEHLER, set by each constructor.
 */
package de.norrivia.authenticator.server.exceptions;

import de.norrivia.authenticator.conf.NorriviaReturnCode;
import de.norrivia.authenticator.util.ErrorCodeException;

/**
 * Wird genutzt, wenn der Benutzer die Aktion wegen eines Fehlers abgebrochen hat.
 */
public class UserCancelledWithExceptionException extends ErrorCodeException {

  private static final long serialVersionUID = 742809812547908568L;

  public UserCancelledWithExceptionException() {
    super(NorriviaReturnCode.ABBRUCH_DURCH_FEHLER);
  }

  public UserCancelledWithExceptionException(final String message) {
    super(message, NorriviaReturnCode.ABBRUCH_DURCH_FEHLER);
  }

  /**
   * Hands the triggering Throwable to ErrorCodeException together with the same code.
   */
  public UserCancelledWithExceptionException(final Throwable throwable) {
    super(throwable, NorriviaReturnCode.ABBRUCH_DURCH_FEHLER);
  }

}
