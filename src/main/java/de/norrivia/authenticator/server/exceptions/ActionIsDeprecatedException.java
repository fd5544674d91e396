/*
 * Signals that an action may no longer be used; by default it carries ACTION_IS_DEPRECATED, but
 * the two-argument constructor accepts any return code.
 */
package de.norrivia.authenticator.server.exceptions;

import de.norrivia.authenticator.conf.NorriviaReturnCode;
import de.norrivia.authenticator.util.ErrorCodeException;

/**
 * Wird genutzt, wenn eine Aktion nicht mehr benutzt werden darf.
 */
public class ActionIsDeprecatedException extends ErrorCodeException {

  private static final long serialVersionUID = 742809812545908569L;

  public ActionIsDeprecatedException() {
    super(NorriviaReturnCode.ACTION_IS_DEPRECATED);
  }

  /**
   * Delegates through this(...) so the message path and the custom-code path share one call into
   * ErrorCodeException.
   */
  public ActionIsDeprecatedException(final String message) {
    this(message, NorriviaReturnCode.ACTION_IS_DEPRECATED);
  }

  public ActionIsDeprecatedException(final String message, final NorriviaReturnCode errorcode) {
    super(message, errorcode);
  }

}
