/*
 * Integration tests that boot the whole authenticator on a daemon thread and probe its local HTTP
 * server, plus a separate check of the Swing message panel. starten writes the port, proxy and
 * update settings into the test config, launches main, and polls until the MainScreen endpoint
 * redirects. get and basis build their requests from the static port that starten records, so
 * starten must run before any request. The panel test needs no server.
 */
package de.norrivia.authenticator.javafx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.norrivia.authenticator.TestUmgebung;
import de.norrivia.authenticator.conf.Config;
import de.norrivia.authenticator.javafx.controllers.MainScreen;
import de.norrivia.authenticator.javafx.controllers.Message;
import de.norrivia.authenticator.javafx.controllers.MessageType;
import de.norrivia.authenticator.javafx.ui.GenericMessagePanel;
import de.norrivia.authenticator.javafx.ui.Splashscreen;
import de.norrivia.authenticator.ui.ButtonAction;
import de.norrivia.authenticator.util.ThreadHelper;

import java.awt.Window;
import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;

import org.json.JSONObject;
import org.junit.Test;

public class NorriviaAuthenticatorTest {

    /** Je Testklasse ein eigener Port: der Server bindet ohne SO_REUSEADDR. */
    static int port;
    /**
     * Shared query string for every endpoint call; the 302 and 400 checks differ only in whether
     * redirectURL is appended.
     */
    static final String PARAMETER = "minVersion=1.0&requestToken=t&minAppletVersion=00.00";

    /** Startet das Programm wie der README-Befehl, mit dem Port im Test-Benutzerverzeichnis. */
    static void starten(Config config, int port) throws Exception {
        NorriviaAuthenticatorTest.port = port;
        config.set(Config.Property.http_port, String.valueOf(port));
        config.set(Config.Property.http_proxy_type, "NONE");
        config.set(Config.Property.do_auto_updates, "false");
        // Saved before main starts so the launched program reads these settings from the user
        // config file.
        config.save();
        Thread start = new Thread(() -> {
            try {
                NorriviaAuthenticator.main(new String[0]);
            } catch (Exception e) {
                // A startup failure ends only this background thread; the test then notices it
                // only as an unanswered readiness poll.
                throw new IllegalStateException(e);
            }
        });
        // Daemon so the JVM can exit after the tests even though main keeps its server running.
        start.setDaemon(true);
        start.start();
        // Readiness poll: connection errors while the server is still binding count as not ready,
        // for up to 90 seconds.
        ThreadHelper.waitFor(() -> {
            try {
                return get("MainScreen?" + PARAMETER + "&redirectURL=http://localhost:8080/eportal/x").statusCode() == 302;
            } catch (Exception e) {
                return false;
            }
        }, Duration.ofSeconds(90));
    }

    static HttpResponse<String> get(String pfad) throws Exception {
        // Redirects are disabled so the test sees the 302 status and Location header itself
        // instead of following them to port 8080.
        return HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NEVER).build()
                .send(HttpRequest.newBuilder(URI.create(basis() + pfad)).build(), HttpResponse.BodyHandlers.ofString());
    }

    static String basis() {
        return "http://localhost:" + port + "/NorriviaAuthenticator/";
    }

    @Test
    public void startBisZumHauptfensterUndLokalenServer() throws Exception {
        starten(TestUmgebung.konfiguration(new File("egal.p12")), 24851);

        // der Splash bleibt mindestens drei Sekunden sichtbar und verschwindet dann
        ThreadHelper.waitFor(() -> Arrays.stream(Window.getWindows()).anyMatch(w -> w instanceof Splashscreen && !w.isVisible()),
                Duration.ofSeconds(10));
        assertTrue(ThreadHelper.platformAwait(() -> MainApp.getMainContainer().getCurrentScreen() instanceof MainScreen));
        // The lock file sits beside the user config and records the bound port in JSON under
        // "Port".
        File lock = new File(Config.getUserConfigFile().getParentFile(), ".lock");
        assertEquals(24851, new JSONObject(Files.readString(lock.toPath())).getInt("Port"));

        HttpResponse<String> antwort = get("MainScreen?" + PARAMETER + "&redirectURL=http://localhost:8080/eportal/x");
        assertEquals(302, antwort.statusCode());
        assertEquals("http://localhost:8080/eportal/x", antwort.headers().firstValue("Location").orElse(""));
        // Without redirectURL the same request is rejected with 400.
        assertEquals(400, get("MainScreen?" + PARAMETER).statusCode());
        assertFalse(get("Login?" + PARAMETER).body().contains("trustedRandom"));
    }

    @Test
    public void meldungImSwingFensterZeigtIhreKnoepfeNachDemNachladenNurEinmal() throws Exception {
        GenericMessagePanel panel = new GenericMessagePanel();
        // The text arrives through a supplier that sleeps 500 ms, so the panel builds its buttons
        // only after the delayed load finishes.
        Message meldung = new Message().withMessageType(MessageType.WARNING).withDelayedText(() -> {
            ThreadHelper.sleep(500);
            return "Titel|Text";
        });
        panel.setMessage(meldung, List.of(new ButtonAction("OK")));
        ThreadHelper.waitFor(() -> meldung.finishedProperty().get(), Duration.ofSeconds(10));
        // The extra second after finished lets any late rebuild run, so a duplicate button would
        // show up in the count.
        ThreadHelper.sleep(1000);

        // Exactly one JButton is expected for the single OK action.
        assertEquals(1, Arrays.stream(panel.getComponents()).filter(c -> c instanceof JButton).count());
    }
}
