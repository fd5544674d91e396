/*
 * Raised when decrypting a file fails; every constructor binds the instance to
 * DECRYPT_FILE_FEHLER.
 */
package de.norrivia.authenticator.server.exceptions;

import de.norrivia.authenticator.conf.NorriviaReturnCode;
import de.norrivia.authenticator.util.ErrorCodeException;

/**
 * Wird bei Fehlern beim Entschluesseln einer Datei geworfen.
 */
public class DecryptFileException extends ErrorCodeException {

  private static final long serialVersionUID = 742809812547908569L;

  public DecryptFileException() {
    super(NorriviaReturnCode.DECRYPT_FILE_FEHLER);
  }

  public DecryptFileException(final String message) {
    super(message, NorriviaReturnCode.DECRYPT_FILE_FEHLER);
  }

  /**
   * Hands the underlying Throwable to ErrorCodeException with that same return code, so handlers
   * that switch on the code treat this like the other two variants.
   */
  public DecryptFileException(final Throwable throwable) {
    super(throwable, NorriviaReturnCode.DECRYPT_FILE_FEHLER);
  }

}
