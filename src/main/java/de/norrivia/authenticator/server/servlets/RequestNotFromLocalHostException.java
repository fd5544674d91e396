package de.norrivia.authenticator.server.servlets;

/**
 * Exception, welche geworfen wird, falls eine Anfrage nicht vom Localhost kommt.
 */
public final class RequestNotFromLocalHostException extends Exception {

  private static final long serialVersionUID = -3960510444801318776L;

  private final String remoteHostAddress;

  /**
   * The constructor is package-private, so only this package raises the exception. The address is
   * also kept on its own, so callers need not parse the message.
   */
  RequestNotFromLocalHostException(final String remoteHostAddress) {
    super("Request does not originate from local host, instead it came from " + remoteHostAddress);
    this.remoteHostAddress = remoteHostAddress;
  }

  /**
   * Liefert die IP-Adresse des Remote-Rechners zurueck, welcher die Anfrage geschickt hat.
   * 
   * @return IP-Adresse des Remote-Rechners
   */
  public String getRemoteHostAddress() {
    return remoteHostAddress;
  }
}
