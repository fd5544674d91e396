/*
 * Runs the diagnostics tool in console mode as a separate JVM that uses the test's class path and
 * an empty temporary home directory. The test waits for it to exit with status 0. It then opens
 * the ZIP the tool wrote to the target folder and checks text in both summary entries.
 */
package de.norrivia.authenticator.diagnostics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipFile;

import javafx.application.Platform;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DiagnoseKonsoleTest {

    /**
     * Startet das Diagnosewerkzeug. JavaFX liegt im Test nur im Klassenpfad, daher nicht direkt als Hauptklasse; der Start
     * des Toolkits entspricht dem, was der Java-Launcher vor dem main einer Application-Klasse tut.
     */
    public static final class Start {
        public static void main(String[] args) throws Exception {
            // Platform.startup fails if the toolkit is already running, so it has to run exactly
            // once, before MainApp.main.
            Platform.startup(() -> { });
            MainApp.main(args);
        }
    }

    @Rule
    public TemporaryFolder ordner = new TemporaryFolder();

    @Test
    public void konsolenModusSchreibtZipMitZusammenfassung() throws Exception {
        File home = ordner.newFolder("home");
        File ziel = ordner.newFolder("ziel");
        // Pointing user.home at an empty folder means the child finds no existing configuration.
        // Output goes to a file rather than a pipe, so the child cannot block on a full pipe
        // buffer.
        Process diagnose = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-Duser.home=" + home,
                "-cp", System.getProperty("java.class.path"), Start.class.getName(), "-path=" + ziel)
                .redirectErrorStream(true).redirectOutput(new File(ordner.getRoot(), "diagnose.log")).start();
        // waitFor returns false after 300 seconds without killing the process, and the assertion
        // then fails.
        assertTrue(diagnose.waitFor(300, TimeUnit.SECONDS));
        assertEquals(0, diagnose.exitValue());

        try (ZipFile zip = new ZipFile(new File(ziel, "NorriviaAuthenticator-Diagnose.zip"))) {
            String zusammenfassung = new String(zip.getInputStream(zip.getEntry("summary_plain.txt")).readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(zusammenfassung.contains("Es gibt keine Benutzernachricht."));
            String details = new String(zip.getInputStream(zip.getEntry("summary.txt")).readAllBytes(), StandardCharsets.UTF_8);
            // die Aufgaben des Betriebssystems: die Prozessliste
            assertTrue(details.contains("ps -ef"));
        }
    }
}
