/*
 * Raised when the NorriviaFit signature check fails; all three constructors attach
 * NORRIVIA_FIT_SIGNATUREFAILED.
 */
package de.norrivia.authenticator.server.exceptions;

import de.norrivia.authenticator.conf.NorriviaReturnCode;
import de.norrivia.authenticator.util.ErrorCodeException;

/**
 * Wird geworfen, wenn die Signaturpruefung fuer NorriviaFit fehlschlaegt.
 */
public class NorriviaFitSignatureFailedException extends ErrorCodeException {

  private static final long serialVersionUID = 742809812547967568L;

  public NorriviaFitSignatureFailedException() {
    super(NorriviaReturnCode.NORRIVIA_FIT_SIGNATUREFAILED);
  }

  public NorriviaFitSignatureFailedException(final String message) {
    super(message, NorriviaReturnCode.NORRIVIA_FIT_SIGNATUREFAILED);
  }

  /**
   * Use this variant to hand the failing check's Throwable to ErrorCodeException; the return code
   * stays the same as for the message-only and empty forms.
   */
  public NorriviaFitSignatureFailedException(final Throwable throwable) {
    super(throwable, NorriviaReturnCode.NORRIVIA_FIT_SIGNATUREFAILED);
  }
}
