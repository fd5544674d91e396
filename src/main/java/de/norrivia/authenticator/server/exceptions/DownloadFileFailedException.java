/*
 * Raised when downloading a file fails; each of the three constructors passes DECRYPT_FILE_FEHLER
 * as its return code, together with nothing, a message, or a Throwable.
 */
package de.norrivia.authenticator.server.exceptions;

import de.norrivia.authenticator.conf.NorriviaReturnCode;
import de.norrivia.authenticator.util.ErrorCodeException;

/**
 * Wird geworfen, wenn der Download einer Datei fehlschlaegt.
 */
public class DownloadFileFailedException extends ErrorCodeException {

  /**
   * Fixes the serialized-form version for this class.
   */
  private static final long serialVersionUID = 742809753127908569L;

  public DownloadFileFailedException() {
    super(NorriviaReturnCode.DECRYPT_FILE_FEHLER);
  }

  public DownloadFileFailedException(final String message) {
    super(message, NorriviaReturnCode.DECRYPT_FILE_FEHLER);
  }

  public DownloadFileFailedException(final Throwable throwable) {
    super(throwable, NorriviaReturnCode.DECRYPT_FILE_FEHLER);
  }

}
