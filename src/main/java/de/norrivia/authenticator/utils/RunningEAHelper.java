/*
 * Finds out whether another instance of the application is already running and, if so, asks it
 * over local HTTP to show its main screen. checkIfAlreadyRunning reads a JSON lock file holding a
 * PID and a port. It builds an OS-specific process-listing command for that PID and runs it. The
 * port is returned only when the listing matches a pattern combining the PID and the application's
 * process name. It returns null when there is no lock file, when the content is malformed, when
 * the OS is unknown, or when the PID is not the application's process. openRunningInstance then
 * sends the request to such a port.
 */
package de.norrivia.authenticator.utils;

import de.codecentric.messages.Messages;
import de.norrivia.authenticator.javafx.MainApp;
import de.norrivia.portal.Portal;
import de.norrivia.portal.PortalFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RunningEAHelper {

    private static final Logger LOGGER = LoggerFactory.getLogger(RunningEAHelper.class);

    /**
     * @param LOCK_FILE
     * @param expectedUrls
     * @return Port der EA-Instanz oder null, wenn keine Instanz läuft
     */
    public static Integer checkIfAlreadyRunning(String LOCK_FILE, List expectedUrls) {
        File file = new File(LOCK_FILE);
        LOGGER.info(file.getAbsolutePath() + " Betriebssystem [" + System.getProperty("os.name").toLowerCase() + "]");
        // A missing lock file, or a directory at that path, means no instance is running; null is
        // returned without an error log.
        if (file.exists() && !file.isDirectory()) {
            try (Scanner scanner = new Scanner(file)) {
                // The end-of-input delimiter \Z makes next() return the whole file as one token.
                // An empty file throws NoSuchElementException, which the second catch turns into
                // null.
                String content = scanner.useDelimiter("\\Z").next();
                JSONObject jsonObject = new JSONObject(content);
                // The lock file needs integer keys "PID" and "Port", e.g.
                // {"PID":4711,"Port":8080}. A missing or non-integer value throws JSONException,
                // and the result is null.
                int pid = jsonObject.getInt("PID");
                int port = jsonObject.getInt("Port");
                String[] lineArray;
                String line = null;
                if (MainApp.os.isWindowsFamily()) {
                    line = defineCommandForEAOnWindows(pid);
                } else if (MainApp.os.isLinux()) {
                    line = defineCommandForEAOnLinux(pid);
                } else if (MainApp.os.isMacOS()) {
                    line = defineCommandForEAOnMacOS(pid);
                }

                // line stays null only when the OS belongs to none of the three families.
                if (line != null) {
                    return executeCmdToFindEA(pid, port, line);
                } else {
                    LOGGER.error(String.format(Messages.get().konnteBetriebssystemNichtErmitteln(), System.getProperty("os.name").toLowerCase()));
                }
            } catch (FileNotFoundException e) {
                LOGGER.error(Messages.get().fehlerBeimPruefenObEAInstanzLaeuft() + e.getMessage(), e);
            } catch (IOException|JSONException|NoSuchElementException e) {
                LOGGER.error(Messages.get().fehlerBeimPruefenObEAInstanzLaeuft() + e.getMessage(), e);
            }
        }
        return null;
    }

    private static Integer executeCmdToFindEA(int pid, int port, String line) throws IOException {
        // The caller's try-with-resources covers only the Scanner; the reader opened here is
        // closed by the finally block below.
        BufferedReader stdInput = execBlockingProzess(line);

        try {
            String output = readAllLines(stdInput);
            // x doubles as the found flag, where 0 means no match. A lock file whose port is 0
            // therefore also yields null.
            int x = 0;


            if (MainApp.os.isWindowsFamily()) {
                // PID herrausfinden.

                x = findInTasklistForWindows(pid, port, output, x);
            } else if (MainApp.os.isLinux()) {
                // PID herrausfinden.
                x = findInTasklistForLinux(pid, port, output, x);
            } else if (MainApp.os.isMacOS()) {
                // PID herrausfinden.
                x = findInTasklistForMacOS(pid, port, output, x);
            }

            if (x == 0) {
                return null;
            } else {
                return port;
            }
        } finally {
            stdInput.close();
        }


    }

    private static int findInTasklistForMacOS(int pid, int port, String output, int x) {
        // 60476   0:10.56 /Applications/NorriviaAuthenticator.app/apps/NorriviaAuthenticator/lib/NorriviaAuthenticator -Xmx128m -Xdock:name=NorriviaAuthenticator ...
        String regex = pid + ".*/NorriviaAuthenticator.app";
        // Applied to the ps output with its header line removed. The pattern needs the PID
        // followed, anywhere later, by the .app bundle path.
        return findInTasklist(port, output, x, regex);
    }

    private static int findInTasklistForLinux(int pid, int port, String output, int x) {
        // Needs the PID followed, anywhere later, by the process name.
        String regex = pid + ".*" + "NorriviaAuthenticator";
        return findInTasklist(port, output, x, regex);
    }


    private static int findInTasklistForWindows(int pid, int port, String output, int x) {
        // The order is reversed compared with the Unix patterns because tasklist prints the image
        // name before the PID.
        String regex = "NorriviaAuthenticator.exe.*" + pid + ".*";
        return findInTasklist(port, output, x, regex);
    }

    private static int findInTasklist(int port, String output, int x, String regex) {
        // Returns the port on a match; otherwise x comes back unchanged.
        if (findEAInTasklist(regex, output)) {
            x = port;
        }
        return x;
    }

    /**
     * Lines are joined with no separator. The whole listing becomes one string, so a pattern can
     * span what were separate lines.
     */
    private static String readAllLines(BufferedReader stdInput) throws IOException {
        StringBuffer buf = new StringBuffer();
        String s;
        while ((s = stdInput.readLine()) != null) {
            buf.append(s);
        }
        return buf.toString();
    }

    private static String defineCommandForEAOnMacOS(int pid) {

        // The pipe to sed needs a shell, which is why execBlockingProzess wraps macOS commands in
        // /bin/sh -c. sed 1d drops the ps header line, so the output is empty when the PID does
        // not exist.
        String line = "ps -p " + pid + " | sed 1d";
        LOGGER.debug("ps -p " + pid + " | sed 1d");
        return line;
    }

    private static String defineCommandForEAOnLinux(int pid) {
        String line;/* Linux|Unix  */
        // This is run through Runtime.exec(String), which splits on whitespace without a shell.
        line = "ps -c " + pid;
        LOGGER.debug("ps -c " + pid);
        return line;
    }

    private static String defineCommandForEAOnWindows(int pid) {
        String line;/* Windows */
        // cmd /c supplies the shell needed for the pipe. findstr keeps only lines containing the
        // PID, so the output is empty when tasklist finds no such process.
        line = "cmd /c \"tasklist /FI \"PID eq " + pid + "\" | findstr " + pid + "\"";
        LOGGER.debug(line);
        return line;
    }


    private static boolean findEAInTasklist(String regex, String output) {
        Pattern pattern;
        Matcher m;
        if (output != null) {
            // DOTALL lets .* cross line breaks. find() searches anywhere in the output instead of
            // matching the whole string.
            pattern = Pattern.compile(regex, Pattern.DOTALL);
            m = pattern.matcher(output);
            if (m.find()) {
                LOGGER.debug(String.format(Messages.get().eaInProzesslisteGefunden(), output));
                return true;
            } else {
                LOGGER.debug(Messages.get().eaNichtInProzesslisteGefunden());
                return false;
            }
        } else {
            LOGGER.warn("Leere Prozessliste");
            return false;
        }
    }


    /**
     * Führt den Befehl aus und liefert einen Reader auf dessen Standardausgabe.
     * Unter macOS wird der Befehl über /bin/sh ausgeführt.
     *
     * @param line der auszuführende Befehl
     */
    private static BufferedReader execBlockingProzess(String line) throws IOException {

        // Nothing waits on the process. readAllLines blocks until the child closes its standard
        // output, which is what makes the call effectively blocking.
        Runtime r = Runtime.getRuntime();
        Process p;
        if (MainApp.os.isMacOS()) {
            String[] array = {"/bin/sh", "-c", line};
            p = r.exec(array);
        } else {
            p = r.exec(line);
        }
        BufferedReader stdInput = new BufferedReader(new InputStreamReader(p.getInputStream()));
        return stdInput;
    }

    public static void openRunningInstanceAndExit(int port, List expectedUrls) {
        try {
            openRunningInstance(port, expectedUrls);
            // Exit is reached only if opening the URL threw no IOException. On failure the error
            // is logged and the method returns, so startup continues.
            System.exit(0);
        } catch (IOException e) {
            LOGGER.error(Messages.get().fehlerBeimVersuchLaufendeInstanzZuOeffnen() + e.getMessage(), e);
        }
    }


    public static void openRunningInstance() {
        try {
            // Targets this application's own configured port and the portal's expected URLs.
            Portal portal = PortalFactory.buildPortal(MainApp.getConfig());
            openRunningInstance(MainApp.getPort(), portal.getExpectedUrls());
        } catch (IOException e) {
            LOGGER.error(Messages.get().fehlerBeimVersuchLaufendeInstanzZuOeffnen() + e.getMessage(), e);
        }
    }

    private static void openRunningInstance(int port, List<String> expectedUrls) throws IOException {
        // The first expected URL is inserted unencoded as the redirect base, with
        // "/eportal/result" appended. An empty list throws IndexOutOfBoundsException, which no
        // caller here catches.
        URL url = new URL("http://localhost:" + port + "/NorriviaAuthenticator" +
                "/MainScreen?redirectURL=" + expectedUrls.get(0) +
                "/eportal/result&requestToken=null&minVersion=35.0&minAppletVersion=00.00");
        // Opening the stream is enough to send the GET request; the response is not read.
        url.openStream();
    }
}
