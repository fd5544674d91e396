/*
 * Supplies mocked servlet requests that carry the parameters a browser call sends. It also builds
 * use cases from such requests, after initialising the global authenticator configuration with
 * crypto, a portal and a system helper derived from the given Config.
 */
package de.norrivia.authenticator.domain.usecases;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import de.norrivia.authenticator.conf.Config;
import de.norrivia.authenticator.conf.SystemHelper;
import de.norrivia.authenticator.crypto.EsiclCrypto;
import de.norrivia.authenticator.domain.configuration.AuthenticatorConfiguration;
import de.norrivia.authenticator.server.servlets.framework.UseCaseClassUrlMappings;
import de.norrivia.portal.PortalFactory;

import jakarta.servlet.http.HttpServletRequest;

/**
 * Baut Use Cases wie der UseCaseProcessorServlet: aus den Parametern eines Browser-Aufrufs über die UseCaseFactory.
 */
public final class UseCaseTestUmgebung {

    public static final String REDIRECT_URL = "http://localhost:8080/eportal/x";

    private UseCaseTestUmgebung() {
    }

    public static HttpServletRequest anfrage(String servletPath, String minVersion) {
        // Mockito mocks return null for any parameter not stubbed here, so a use case that reads
        // another parameter sees null.
        HttpServletRequest request = mock(HttpServletRequest.class);
        when(request.getServletPath()).thenReturn(servletPath);
        when(request.getParameter("minVersion")).thenReturn(minVersion);
        when(request.getParameter("redirectURL")).thenReturn(REDIRECT_URL);
        when(request.getParameter("requestToken")).thenReturn("t");
        when(request.getParameter("minAppletVersion")).thenReturn("00.00");
        return request;
    }

    @SuppressWarnings("unchecked")
    public static <U extends UseCase> U useCase(Config config, String servletPath) {
        // Runs before the use case is built, so the factory works with the crypto and portal
        // created from this config.
        AuthenticatorConfiguration.initAuthenticatorConfiguration(config, new EsiclCrypto(config), PortalFactory.buildPortal(config), new SystemHelper());
        HttpServletRequest request = anfrage(servletPath, "1.0");
        // The URL mapping picks the use-case class from the servlet path. Because the cast is
        // unchecked, a wrong type argument U only fails where the caller uses the result.
        return (U) UseCaseFactory.createUseCase(UseCaseClassUrlMappings.useCaseClassForRequest(request), UseCaseParameterAdapter.forRequest(request));
    }
}
