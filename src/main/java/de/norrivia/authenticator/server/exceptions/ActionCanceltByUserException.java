/*
 * Signals that the user cancelled an action, tying each instance to the ACTION_CANCELT_BY_USER
 * return code whichever constructor is used.
 */
package de.norrivia.authenticator.server.exceptions;

import de.norrivia.authenticator.conf.NorriviaReturnCode;
import de.norrivia.authenticator.util.ErrorCodeException;

/**
 * Wird genutzt, wenn der Benutzer die Aktion abgebrochen hat.
 */
public class ActionCanceltByUserException extends ErrorCodeException {

  private static final long serialVersionUID = 742809856545908568L;

  public ActionCanceltByUserException() {
    super(NorriviaReturnCode.ACTION_CANCELT_BY_USER);
  }

  /**
   * The message variant and the Throwable variant below keep the same return code; only the detail
   * text or the passed Throwable differs.
   */
  public ActionCanceltByUserException(final String message) {
    super(message, NorriviaReturnCode.ACTION_CANCELT_BY_USER);
  }

  public ActionCanceltByUserException(final Throwable throwable) {
    super(throwable, NorriviaReturnCode.ACTION_CANCELT_BY_USER);
  }

}
