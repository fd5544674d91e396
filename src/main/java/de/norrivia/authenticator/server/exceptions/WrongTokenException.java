/*
 * Raised when a wrong token is used; each constructor passes WRONG_TOKEN to ErrorCodeException,
 * alongside no detail, a message, or a Throwable.
 */
package de.norrivia.authenticator.server.exceptions;

import de.norrivia.authenticator.conf.NorriviaReturnCode;
import de.norrivia.authenticator.util.ErrorCodeException;

/**
 * Wird geworfen, wenn ein falscher Token verwendet wird.
 */
public class WrongTokenException extends ErrorCodeException {

  private static final long serialVersionUID = 742806756545908568L;

  /**
   * The no-argument form supplies only the return code, with no message text of its own.
   */
  public WrongTokenException() {
    super(NorriviaReturnCode.WRONG_TOKEN);
  }

  public WrongTokenException(final String message) {
    super(message, NorriviaReturnCode.WRONG_TOKEN);
  }

  public WrongTokenException(final Throwable throwable) {
    super(throwable, NorriviaReturnCode.WRONG_TOKEN);
  }

}
