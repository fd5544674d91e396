/*
 * Wraps desktop integration: opening URLs through a replaceable opener, opening files in the
 * platform viewer, starting external commands and reporting the text encoding. A static test
 * encoding, when set, overrides the detected OS encoding for every instance.
 */
package de.norrivia.authenticator.conf;

import de.norrivia.authenticator.token.OS;
import de.norrivia.authenticator.util.ProcessUtils;
import de.norrivia.authenticator.util.SystemProcess;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SystemHelper {
    private final static Logger LOGGER = LoggerFactory.getLogger(SystemHelper.class);

    /**
     * Evaluated when the class initializes, so any exception from Desktop.getDesktop surfaces then
     * rather than in the methods that use it.
     */
    private static Desktop desktop = Desktop.getDesktop();

    private final static String FUTURE_KEY_ENCODING = "system encoding";

    private static Charset testEncoding;

    /**
     * The default opener hands the URL to the system browser and rethrows an IOException unchecked
     * with the URL in the message; setUrlOpener replaces it and rejects null.
     */
    private Consumer<String> urlOpener = (urlString -> {
        try {
            Desktop.getDesktop().browse(URI.create(urlString));
        } catch (IOException e) {
            throw new RuntimeException("Fehler beim Öffnen der URL: " + urlString, e);
        }
    });

    public void setUrlOpener(Consumer<String> urlOpener) {
        this.urlOpener = Objects.requireNonNull(urlOpener);
    }

    public void openUrlString(String urlString) {
        LOGGER.info("Öffnen der URL [{}] durch den Anwender", urlString);
        urlOpener.accept(urlString);
    }

    public void openFileInDefaultViewer(File file) throws IOException {
        LOGGER.debug("Öffne Datei: {}", file.getAbsolutePath());
        // On Linux the file goes to xdg-open and the method polls every 100 ms until that process
        // completes, turning an interrupt into IOException; elsewhere Desktop OPEN is used, and if
        // unsupported only a warning is logged.
        if (OS.detect().isLinux()) {
            ProcessBuilder processBuilder = new ProcessBuilder("xdg-open", file.getAbsolutePath());
            SystemProcess systemProcess = ProcessUtils.runProcess(processBuilder, StandardCharsets.UTF_8);
            while (!systemProcess.hasCompleted()) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
        } else if (desktop.isSupported(Desktop.Action.OPEN)) {
            desktop.open(file);
        } else {
            LOGGER.warn("Die Datei {} kann nicht geöffnet werden", file.getAbsolutePath());
        }
    }

    public void executeCommand(String command) {
        // Split on single spaces, so no argument can contain a space and doubled spaces yield
        // empty arguments.
        ProcessBuilder processBuilder = new ProcessBuilder(command.split(" "));
        ProcessUtils.runProcess(processBuilder, Charset.defaultCharset());
    }

    public Charset getEncoding() {
        // Passing null to setTestEncoding restores the OS-derived encoding.
        if (testEncoding != null) {
            LOGGER.warn("Liefere Test-Encoding: {}", testEncoding);
            return testEncoding;
        }
        return OS.detect().getEncoding();


    }

    public static void setTestEncoding(Charset testEncoding) {
        SystemHelper.testEncoding = testEncoding;
    }

}
