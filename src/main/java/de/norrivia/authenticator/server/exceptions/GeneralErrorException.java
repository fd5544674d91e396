/*
 * General error carrying ALLGEMEINER_FEHLER; it has only a no-argument constructor, so no message
 * or Throwable can be passed through this class.
 */
package de.norrivia.authenticator.server.exceptions;

import de.norrivia.authenticator.conf.NorriviaReturnCode;
import de.norrivia.authenticator.util.ErrorCodeException;

/**
 * Allgemeiner Fehler.
 */
public class GeneralErrorException extends ErrorCodeException {

  private static final long serialVersionUID = 2177616781459993236L;

  public GeneralErrorException() {
    super(NorriviaReturnCode.ALLGEMEINER_FEHLER);
  }
}
