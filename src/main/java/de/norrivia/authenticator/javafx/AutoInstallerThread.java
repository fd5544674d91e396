/*
 * Runs a downloaded update on a background thread and then shuts the application down. run picks a
 * routine by the detected OS. On Windows and Linux the file named by filename is started as an
 * installer with the update flag, plus a varfile option on Windows when one is found. On macOS the
 * file is mounted with hdiutil, and a bundled shell script is copied to a temp file, made
 * executable and started with the current user name. Installers and the script are launched
 * without waiting, with stdout and stderr sent to log files in updaterDir, and run exits the
 * JavaFX platform and the JVM only when a routine reports success.
 */
package de.norrivia.authenticator.javafx;

import de.codecentric.messages.Messages;
import de.norrivia.authenticator.token.OS;
import de.norrivia.authenticator.utils.FileHelper;
import de.norrivia.authenticator.utils.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import javafx.application.Platform;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AutoInstallerThread extends Thread {

    private static final Logger logger = LoggerFactory.getLogger(AutoInstallerThread.class);

    private final OS thisOs;
    private final String filename;
    private final File updaterDir;

    /**
     * Passed as the first installer argument on Windows and Linux, right after the executable.
     */
    private static final String INSTALLER_ARGS_UPDATE = "-VupdateInitEA$Boolean=TRUE";
    /**
     * Both stay empty until setVarfilePathIfFound finds a file, then become "-varfile" and its
     * absolute path; they are passed to the installer even when empty.
     */
    private String installerArgsVarfileName = "";
    private String installerArgsVarfileValue = "";
    /**
     * Appended to user.dir by plain concatenation, hence the leading slash; for user.dir /opt/app
     * it yields /opt/app/.install4j/response.varfile.
     */
    private static final String INSTALL4J_VARFILE_WIN = "/.install4j/response.varfile";
    private static final String INSTALL4J_VARFILE_MAC = "/../../Resources/app/.install4j/response.varfile";

    public AutoInstallerThread(String filename, File updaterDir) {
        this.filename = filename;
        this.updaterDir = updaterDir;

        // The OS is detected once here, so run branches on the system seen at construction time.
        thisOs = OS.detect();
    }

    @Override
    public void run() {
        logger.info("++Installiere Update");

        // Each routine returns false on failure; returning here skips exitProgram, so the
        // application keeps running after a failed start.
        if (thisOs.isWindowsClient()) {
            if (!windowsInstallation()) {
                return;
            }
        } else if (thisOs.isMacOS()) {
            if (!macOSInstallation()) {
                return;
            }
        } else if (thisOs.isLinux()) {
            if (!linuxInstallation()) {
                return;
            }
        } else {
            logger.error("Installationsroutine fuer dieses Betriebssystem nicht implementiert.");
            return;
        }

        logger.info("Authenticator beendet sich.");
        logger.info("--Installiere Update");
        // System.exit inside exitProgram does not return, so the next log line runs only when a
        // subclass overrides exitProgram.
        exitProgram();

        logger.info("Authenticator beendet!");
    }

    protected void exitProgram() {
        // Platform.exit stops the JavaFX toolkit first; System.exit then ends the JVM with status
        // 0 regardless of other running threads.
        Platform.exit();
        System.exit(0);

    }

    protected boolean windowsInstallation() {
        logger.debug(String.format(Messages.get().i_StarteInstallationUnter(), "Windows"));
        // Must run before the ProcessBuilder is built, because it fills the varfile fields read
        // there.
        setVarfilePathIfFound(INSTALL4J_VARFILE_WIN);

        ProcessBuilder pb = new ProcessBuilder(
                filename,
                INSTALLER_ARGS_UPDATE,
                installerArgsVarfileName, installerArgsVarfileValue);

        try {
            // Only a failure to start the process is caught; the installer's own exit status is
            // never checked, so a started installer counts as success.
            executeInSubprocessNoWait(
                    pb,
                    "elsterauthenticator_installation_error.log",
                    "elsterauthenticator_installation_output.log");
        } catch (Exception ex) {
            logger.error("Installation gescheitert: " + ex.getMessage(), ex);
            return false;
        }
        return true;
    }

    protected boolean macOSInstallation() {
        logger.debug(String.format(Messages.get().i_StarteInstallationUnter(), "MacOS"));
        try {
            // The image is mounted before the script is exported and started. A non-zero hdiutil
            // exit throws a RuntimeException out of mountDmgFile, caught below, so no script runs;
            // IO and interrupt errors while mounting are swallowed there and the script still
            // runs.
            mountDmgFile();
            extractInstallScriptAndStartInstallation();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            final String err_msg = "Fehler beim Ausführen des Installer Skripts!";
            logger.error(err_msg, e);
            return false;
        }
    }

    protected boolean linuxInstallation() {
        // On a non-Linux system nothing is done and false is returned.
        if (thisOs.isLinux()) {
            logger.debug(String.format(Messages.get().i_StarteInstallationUnter(), "Linux"));

            //On Linux change permissions
            setPermissionLinux();

            // Built after chmod, whose failures are only logged, so start may then fail with
            // IOException. The varfile fields are not looked up on this path and keep whatever
            // values they already hold.
            ProcessBuilder pb = new ProcessBuilder(
                    filename,
                    INSTALLER_ARGS_UPDATE,
                    installerArgsVarfileName, installerArgsVarfileValue);

            try {
                executeInSubprocessNoWait(
                        pb,
                        "elsterauthenticator_installation_error.log",
                        "elsterauthenticator_installation_output.log");
            } catch (Exception ex) {
                logger.error("Installation gescheitert: " + ex.getMessage(), ex);
                return false;
            }
            return true;
        }
        return false;
    }

    private void extractInstallScriptAndStartInstallation() throws IOException, InterruptedException {
        String installscript = exportAndRunInstallScript();
        // null means the script could not be written to a temp file; an empty path is logged, but
        // the start is still attempted.
        if (installscript != null) {
            if (installscript.isEmpty()) {
                logger.error("Installation-Skript konnte nicht exportiert werden");
            }

            Process process = null;
            try {
                // The script receives the current user name as its only argument and is not
                // awaited; an IOException from starting it is logged and swallowed, so
                // macOSInstallation still returns true.
                ProcessBuilder pb = new ProcessBuilder(installscript, System.getProperty("user.name"));
                executeInSubprocessNoWait(pb,
                        "elsterauthenticator_installation_error.log",
                        "elsterauthenticator_installation_output.log");
            } catch (IOException e) {
                logger.error("Fehler beim Ausfuehren des Install Skripts: " + e.getMessage(), e);
            } finally {
                if (process != null) {
                    process.destroy();
                }
            }
        } else {
            logger.error("Fehler beim exportieren des Installation-Skriptes");
        }
    }

    private void mountDmgFile() {
        try {
            // hdiutil gets the file as the image to mount; executeInSubprocess waits up to 30
            // seconds for it.
            ProcessBuilder pbMountVol = new ProcessBuilder("hdiutil", "mount", filename);
            String errorLogFilenameMount = "elsterauthenticator_hiutilMount_error.log";
            String outputLogFilenameMount = "elsterauthenticator_hiutilMount_output.log";

            executeInSubprocess(pbMountVol, 30, errorLogFilenameMount, outputLogFilenameMount);
            logger.debug("Setup unter [" + outputLogFilenameMount + "] gemounted");
        } catch (IOException ex) {

            // IO and interrupt failures end here with logging only; the RuntimeException for a
            // non-zero exit is not caught and reaches macOSInstallation.
            logger.error("Setup: Konnte *.dmg nicht mounten " + ex.getLocalizedMessage(), ex);

        } catch (InterruptedException ex) {
            logger.error("Setup: Mounten des *.dmg unterbrochen " + ex.getLocalizedMessage(), ex);
            java.util.logging.Logger.getLogger(AutoInstallerThread.class.getName())
                    .log(Level.SEVERE, ex.getLocalizedMessage(), ex);
        }
    }

    private void setPermissionLinux() {
        // Used only for logging; the real call passes an argument array, so a filename containing
        // spaces stays one argument.
        String cmd = "/bin/chmod +x " + filename;
        logger.debug("Setting permissions for : [" + cmd + "]");

        Process process = null;

        try {
            process = Runtime.getRuntime().exec(new String[] {"/bin/chmod", "+x", filename});
            // Blocks without a timeout until chmod exits, then sleeps one more second before the
            // installer is started.
            process.waitFor();
            logger.info("Exit value= " + process.exitValue());

            Thread.sleep(1000);
        } catch (IOException ex) {
            logger.error("Fehler beim chmod der Installtionsroutine: " + ex.getMessage(), ex);
            java.util.logging.Logger.getLogger(AutoInstallerThread.class.getName()).log(Level.SEVERE, null, ex);
        } catch (Throwable ex) {
            logger.error("Fehler beim chmod der Installtionsroutine: " + ex.getMessage(), ex);
            java.util.logging.Logger.getLogger(AutoInstallerThread.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            logger.debug("Command = [" + cmd + "] done");
            if (process != null) {
                process.destroy();
            }
        }
    }

    private String exportAndRunInstallScript() throws IOException, InterruptedException {
        File temp = null;
        FileOutputStream fos = null;

        temp = exportInstallScriptToTempFile(fos);
        if (temp == null) {
            return null;
        }

        String cmd = makeInstallScriptExecutable(temp);

        // Runs chmod +x on the temp file; the script itself is started later by
        // extractInstallScriptAndStartInstallation.
        runInstallScript(temp, cmd);

        return temp.getAbsolutePath();
    }

    private void runInstallScript(File temp, String cmd) throws IOException, InterruptedException {
        ProcessBuilder pb = new ProcessBuilder("/bin/chmod", "+x", temp.getAbsolutePath());

        Process pX = null;
        try {
            pX = pb.start();

            // Waits at most one second; if chmod is still running, exitValue throws
            // IllegalThreadStateException, which escapes to macOSInstallation and makes it return
            // false.
            pX.waitFor(1, TimeUnit.SECONDS);
            int exitVal = pX.exitValue();
            logger.info("Subprocess exitValue: " + exitVal);
        } finally {
            if (pX != null) {
                pX.destroy();
            }
        }

        logger.debug("Command = [" + cmd + "] done");
    }

    /**
     * Only builds and logs the chmod command string; nothing is executed here.
     */
    private String makeInstallScriptExecutable(File temp) {
        String cmd = "/bin/chmod +x " + temp.getAbsolutePath();
        logger.info("/bin/chmod +x " + temp.getAbsolutePath());

        return cmd;
    }

    private File exportInstallScriptToTempFile(FileOutputStream fos) throws IOException {
        File temp;
        try {
            // Reads the bundled script from the classpath into memory before the temp file is
            // created.
            byte[] installscript = IOUtils.toByteArray(getClass().getResourceAsStream("/install/installscript.sh"));
            temp = FileHelper.createTempFile("installscript", ".sh");

            fos = new FileOutputStream(temp);

            fos.write(installscript);
            fos.flush();
            logger.info("Installscript nach [" + temp.getAbsolutePath() + "] exportiert");
        } catch (IOException ex) {
            logger.error("Fehler beim Export des Install Skripts: " + ex.getMessage(), ex);
            java.util.logging.Logger.getLogger(AutoInstallerThread.class.getName()).log(Level.SEVERE, null, ex);
            // Returning null makes exportAndRunInstallScript return null, and its caller then logs
            // an export error.
            return null;
        } finally {
            // Closes the stream on both the success and the failure path; a failing close escapes
            // as IOException.
            if (fos != null) {
                fos.close();
            }
        }
        return temp;
    }

    /**
     * Fuehrt ein Kommando als Subprocess aus.
     *
     * Um unerwuenschtes Blokieren durch den Subprocess zu vermeiden, wird
     * Fehler- und Standardausgabe des Subprocess Kommandos in Dateien
     * geschrieben. Ergibt sich im Subprocess ein Wert anderem von '0', so wird
     * eine RuntimeException geworfen.
     *
     * @param pb Das auszuführende Kommando.
     * @param timeoutInSeconds Parameter für
     * {@link Process#waitFor(long, java.util.concurrent.TimeUnit) }
     * @param errorLogFilename Dateiname für Fehlerausgabe des Subprocess.
     * @param outputLogFilename Dateiname für Standardausgabe des Subprocess.
     *
     * @throws IOException
     * @throws InterruptedException
     */
    private void executeInSubprocess(
            ProcessBuilder pb,
            long timeoutInSeconds,
            String errorLogFilename,
            String outputLogFilename
    )
            throws IOException,
            InterruptedException {

        // Redirect error output to log file.
        File errorLogFile = new File(updaterDir, errorLogFilename);
        pb.redirectError(errorLogFile);

        // Redirect standard output to log file.
        File outputLogFile = new File(updaterDir, outputLogFilename);
        pb.redirectOutput(outputLogFile);

        logger.info(String.format(Messages.get().i_executingInSubprocess(), pb.command()));

        Process proc = pb.start();
        // The result of waitFor is ignored; if the process is still running after the timeout,
        // exitValue throws IllegalThreadStateException instead of returning.
        proc.waitFor(timeoutInSeconds, TimeUnit.SECONDS);
        int exitVal = proc.exitValue();
        logger.info("Subprocess exitValue: " + exitVal);

        proc.destroyForcibly();

        // An ExitValue other than zero indicates a problem.
        if (exitVal != 0) {
            throw new RuntimeException(
                    "Subprocess der Installation gescheitert! " + "ExitValue: " + exitVal
                    + ", Kommando: " + pb.command().toString() + '.'
            );
        }
    }

    private void executeInSubprocessNoWait(
            ProcessBuilder pb,
            String errorLogFilename,
            String outputLogFilename
    )
            throws IOException {

        // Redirect error output to log file.
        File errorLogFile = new File(updaterDir, errorLogFilename);
        // Redirecting to a File truncates it, so each launch overwrites the logs of any earlier
        // launch that used the same names.
        pb.redirectError(errorLogFile);

        // Redirect standard output to log file.
        File outputLogFile = new File(updaterDir, outputLogFilename);
        pb.redirectOutput(outputLogFile);

        logger.info(String.format(Messages.get().i_executingInSubprocess(), pb.command()));

        // The Process is dropped and not awaited, so this returns as soon as the process starts;
        // its exit status and later failures are not observed.
        pb.start();
    }

    private void setVarfilePathIfFound(String expectedSubPathVarfile) {
        // user.dir is the JVM's working directory, so the lookup depends on where the application
        // was launched from.
        String varfilePath = System.getProperty("user.dir") + expectedSubPathVarfile;
        File varFile = new File(varfilePath);

        // A directory at that path counts as not found and leaves the fields unchanged.
        if (varFile.exists() && !varFile.isDirectory()) {
            installerArgsVarfileName = "-varfile";
            installerArgsVarfileValue = varFile.getAbsolutePath();
            logger.info("Varfile was found here: " + installerArgsVarfileValue);
        } else {
            logger.info("Varfile was not found under: " + varfilePath);
        }
    }
}
