/*
 * Runs the program twice as separate JVM processes that share one temporary home directory. The
 * second start must exit with code 0 and log a message naming the port, while the first keeps
 * running. starte launches java from the current java.home with the test class path, and writes
 * each process's combined output to its own log file. The first process is destroyed in finally,
 * so a failed assertion leaves no server behind.
 */
package de.norrivia.authenticator.javafx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.norrivia.authenticator.util.ThreadHelper;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Zwei Starts als eigene Prozesse wie mit dem README-Befehl: der zweite erkennt den laufenden (RunningEAHelper),
 * holt ihn nach vorn und beendet sich.
 */
public class ZweiterStartTest {

    /**
     * Port 24854 must match the http_port written into the properties file in the test.
     */
    private static final String MAIN_SCREEN = "http://localhost:24854/NorriviaAuthenticator/MainScreen?"
            + NorriviaAuthenticatorTest.PARAMETER + "&redirectURL=http://localhost:8080/eportal/x";

    @Rule
    public TemporaryFolder ordner = new TemporaryFolder();

    private Process starte(File home, String protokoll) throws Exception {
        // Overriding user.home makes each started process read the configuration under the
        // temporary home.
        return new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-Duser.home=" + home,
                "-cp", System.getProperty("java.class.path"), NorriviaAuthenticator.class.getName())
                .redirectErrorStream(true).redirectOutput(new File(ordner.getRoot(), protokoll)).start();
    }

    @Test
    public void zweiterStartHoltDieLaufendeInstanzNachVornUndEndet() throws Exception {
        File home = ordner.newFolder("home");
        File konfiguration = new File(home, ".norrivia-authenticator/app.properties");
        konfiguration.getParentFile().mkdirs();
        // Written before the first start, as key=value lines under the folder the program reads
        // inside user.home.
        Files.writeString(konfiguration.toPath(), "http_port=24854\nhttp_proxy_type=NONE\ndo_auto_updates=false\n");
        Process erster = starte(home, "erster.log");
        try {
            HttpClient client = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NEVER).build();
            // Waits up to 90 seconds until the first instance's server answers with 302.
            ThreadHelper.waitFor(() -> {
                try {
                    return client.send(HttpRequest.newBuilder(URI.create(MAIN_SCREEN)).build(), HttpResponse.BodyHandlers.discarding())
                            .statusCode() == 302;
                } catch (Exception e) {
                    return false;
                }
            }, Duration.ofSeconds(90));

            Process zweiter = starte(home, "zweiter.log");
            // waitFor returns false when the second process is still alive after 90 seconds, so
            // the test fails there instead of hanging.
            assertTrue(zweiter.waitFor(90, TimeUnit.SECONDS));
            assertEquals(0, zweiter.exitValue());
            assertTrue(erster.isAlive());
            assertTrue(Files.readString(new File(ordner.getRoot(), "zweiter.log").toPath()).contains("läuft bereits auf Port 24854"));
        } finally {
            erster.destroy();
            // Waits for the first process to end before the rule deletes the temporary folder.
            erster.waitFor(30, TimeUnit.SECONDS);
        }
    }
}
