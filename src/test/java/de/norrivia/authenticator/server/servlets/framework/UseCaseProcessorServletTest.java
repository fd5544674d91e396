/*
 * Checks that the use-case servlet answers 403 to a request whose remote address is not local. The
 * request mock comes from UseCaseTestUmgebung with the path and the version, and only its remote
 * address is overridden. The response mock records the sendError call, which the test checks for
 * any message text.
 */
package de.norrivia.authenticator.server.servlets.framework;

import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import de.norrivia.authenticator.TestUmgebung;
import de.norrivia.authenticator.domain.usecases.UseCaseTestUmgebung;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;

import org.junit.Test;

public class UseCaseProcessorServletTest {

    @Test
    public void anfrageVonAnderemRechnerWirdAbgewiesen() throws Exception {
        TestUmgebung.konfiguration(new File("egal.p12"));
        HttpServletRequest anfrage = UseCaseTestUmgebung.anfrage("/Login", "1.0");
        when(anfrage.getRemoteAddr()).thenReturn("198.51.100.7");
        HttpServletResponse antwort = mock(HttpServletResponse.class);

        new UseCaseProcessorServlet().doGet(anfrage, antwort);

        verify(antwort).sendError(eq(HttpServletResponse.SC_FORBIDDEN), anyString());
    }
}
