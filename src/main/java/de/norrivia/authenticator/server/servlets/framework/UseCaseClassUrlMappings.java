/*
 * Resolves the use case class for a request from its servlet path alone, by exact, case-sensitive
 * comparison against a fixed list of paths. The first match returns; because paths are compared
 * whole and all differ, order does not affect the result. An unknown path yields null, leaving the
 * caller to decide how to respond.
 */
package de.norrivia.authenticator.server.servlets.framework;

import de.norrivia.authenticator.domain.usecases.UseCase;
import de.norrivia.authenticator.domain.usecases.VerknuepfeHandelndePersonUseCase;
import de.norrivia.authenticator.domain.usecases.authentisieren.LoginUseCase;
import de.norrivia.authenticator.domain.usecases.authentisieren.LogoutUseCase;
import de.norrivia.authenticator.domain.usecases.authentisieren.SigniereNorriviaXmlUseCase;
import de.norrivia.authenticator.domain.usecases.certificates.renew.RenewCertificatesUseCase;
import de.norrivia.authenticator.domain.usecases.elsterfit.NorriviaFitUseCase;
import de.norrivia.authenticator.domain.usecases.entschluesseln.EntschluesseleDokumenteUseCase;
import de.norrivia.authenticator.domain.usecases.entschluesseln.LadeAufgabenUseCase;
import de.norrivia.authenticator.domain.usecases.mainscreen.MainScreenUseCase;
import de.norrivia.authenticator.domain.usecases.registrierung.BeantrageZertifikatePersonalausweisUseCase;
import de.norrivia.authenticator.domain.usecases.registrierung.BeantrageZertifikateUseCase;
import de.norrivia.authenticator.domain.usecases.registrierung.ImportiereZertifikatePersonalausweisUseCase;
import de.norrivia.authenticator.domain.usecases.registrierung.RegistriereZertifikateUseCase;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Objects;

/**
 * Ordnet Servlet-Pfade den zugehoerigen UseCase-Klassen zu.
 */
public final class UseCaseClassUrlMappings {

  /**
   * Only getServletPath is consulted, so extra path info or query parameters do not change which
   * use case is chosen.
   */
  public static Class<? extends UseCase> useCaseClassForRequest(final HttpServletRequest request) {
    return useCaseClassForServletPath(request.getServletPath());
  }

  /**
   * @return die UseCase-Klasse zum Pfad oder {@code null}, wenn keine zugeordnet ist
   */
  public static Class<? extends UseCase> useCaseClassForServletPath(final String servletPath) {
    // Objects.equals tolerates a null path, which then falls through every branch to null.
    if (Objects.equals(servletPath, "/VerlaengereZertifikate")) {
      // Example: /VerlaengereZertifikate gives RenewCertificatesUseCase, while
      // /verlaengereZertifikate, differing only in case, gives null.
      return RenewCertificatesUseCase.class;
    } else if (Objects.equals(servletPath, "/Login")) {
      return LoginUseCase.class;
    } else if (Objects.equals(servletPath, "/VerknuepfeHandelndePerson")) {
      return VerknuepfeHandelndePersonUseCase.class;
    } else if (Objects.equals(servletPath, "/Logout")) {
      return LogoutUseCase.class;
    } else if (Objects.equals(servletPath, "/BeantrageZertifikate")) {
      // Equality rather than prefix matching keeps this from capturing
      // /BeantrageZertifikatePersonalausweis, which is handled further down.
      return BeantrageZertifikateUseCase.class;
    } else if (Objects.equals(servletPath, "/SigniereNorriviaXml")) {
      return SigniereNorriviaXmlUseCase.class;
    } else if (Objects.equals(servletPath, "/EntschluesseleDokumente")) {
      return EntschluesseleDokumenteUseCase.class;
    } else if (Objects.equals(servletPath, "/LadeAufgabe")) {
      // The path is /LadeAufgabe without a trailing n, so a request to /LadeAufgaben returns null.
      return LadeAufgabenUseCase.class;
    } else if (Objects.equals(servletPath, "/BeantrageZertifikatePersonalausweis")) {
      return BeantrageZertifikatePersonalausweisUseCase.class;
    } else if (Objects.equals(servletPath, "/ImportiereZertifikatePersonalausweis")) {
      return ImportiereZertifikatePersonalausweisUseCase.class;
    } else if (Objects.equals(servletPath, "/RegistriereZertifikate")) {
      return RegistriereZertifikateUseCase.class;
    } else if (Objects.equals(servletPath, "/NorriviaFit")) {
      return NorriviaFitUseCase.class;
    } else if (Objects.equals(servletPath, "/MainScreen")) {
      return MainScreenUseCase.class;
    } else {
      return null;
    }
  }

}
