/*
 * Serves the encryption certificate as raw bytes: GET and POST both read the pin parameter, ask
 * the injected Crypto for the certificate and write it out, or answer 400 after logging and ending
 * the session.
 */
package de.norrivia.authenticator.server.servlets;

import de.norrivia.authenticator.crypto.Crypto;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetEncryptionCertServlet extends HttpServlet {

  public static final Logger log = LoggerFactory.getLogger(GetEncryptionCertServlet.class);
  private final Crypto crypto;
  private static final long serialVersionUID = 1L;

  /**
   * Without a no-argument constructor the container cannot create this servlet from its class
   * name; it must be registered as an instance built with a Crypto.
   */
  public GetEncryptionCertServlet(final Crypto crypto) {
    this.crypto = crypto;
  }

  @Override
  protected void doGet(final HttpServletRequest request, final HttpServletResponse response)
      throws ServletException, IOException {
    doPost(request, response);
  }

  @Override
  protected void doPost(final HttpServletRequest request, final HttpServletResponse response)
      throws ServletException, IOException {

    log.info("Beginn: URL: " + request.getRequestURL());

    try {
      String pin = request.getParameter("pin");
      // A missing pin parameter reaches Crypto as null; any failure there lands in the catch
      // below.
      byte[] cert = crypto.getEncryptionCertificate(pin);

      response.getOutputStream().write(cert);
    } catch (Exception e) {
      log.error(e.getMessage(), e);

      // getSession() creates a session if none exists, so this always has one to invalidate before
      // the 400 is sent.
      request.getSession().invalidate();
      response.sendError(HttpServletResponse.SC_BAD_REQUEST);
    }
  }
}
