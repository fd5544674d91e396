/*
 * Runs an external command on a background thread or, when simulation is switched on, answers it
 * from a static list of injections matched against the command text. The constructor starts the
 * work at once. run() must be called next, because it waits for the thread and rethrows any
 * failure, and the output getters refuse to answer until an exit code is set. Two reader threads
 * capture standard and error output into in-memory buffers, and a command may name a tempFile
 * placeholder to have the path of a fresh temporary file substituted in. The injection list and
 * the simulation flag are static, so every instance shares them.
 */
package de.norrivia.authenticator.util;

import de.norrivia.authenticator.utils.FileHelper;
import de.norrivia.authenticator.utils.ObjectUtils;
import de.norrivia.authenticator.utils.StringUtils;
import de.norrivia.authenticator.utils.VelocityHelper;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections4.keyvalue.DefaultMapEntry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SystemProcess {
    private static Logger LOGGER = LoggerFactory.getLogger(SystemProcess.class);
    /**
     * Both buffers are filled by the reader threads, or directly by an injection, and are read as
     * text only after completion.
     */
    private final ByteArrayOutputStream standardOutputStream = new ByteArrayOutputStream();
    private final ByteArrayOutputStream errorOutputStream = new ByteArrayOutputStream();
    private File tempFile;
    /**
     * Null means not finished; hasCompleted and every output getter rely on this.
     */
    private Integer exitCode;
    private final Charset charset;
    /**
     * Stays null in simulated mode, which is how run() knows there is nothing to wait for.
     */
    private Thread thread;
    /**
     * Set by the worker thread or by the simulation; run() turns it into a RuntimeException.
     */
    private Exception exception;
    private Process process;
    private final String callInfo;

    /**
     * Static, so switching it affects every process constructed afterwards, not those already
     * started.
     */
    private static boolean isSimulatedExecution = false;
    /**
     * Kept newest first; findInjection returns the first match, so a later injection overrides an
     * earlier one for the same call.
     */
    private static final List<SystemProcessInjection> SYSTEM_PROCESS_INJECTIONS = new ArrayList<>();

    public SystemProcess(Charset charset, String... commands) {
        // The default timeout is 240 seconds.
        this(charset, Timeout.ofSeconds(240), commands);
    }

    public SystemProcess(Charset charset, Timeout timeout, String... commands) {
        this(charset, timeout.getDuration(), commands);
    }

    public SystemProcess(Charset charset, Duration timeout, String... plainCommands) {
        // Without a base directory the child inherits this JVM's working directory.
        this(charset, timeout, null, plainCommands);
    }

    public SystemProcess(Charset charset, Duration timeout, File baseDir, String... plainCommands) {
        this.charset = charset;
        exitCode = null;

        // Built from the raw commands before placeholder substitution, so injections and log lines
        // see the placeholder, not the temp-file path.
        callInfo = createCallInfo(plainCommands);

        if (isSimulatedExecution) {
            findInjection(callInfo).ifPresentOrElse((systemProcessInjection) -> {
                Exception exceptionToBeThrown = systemProcessInjection.getException();
                if (exceptionToBeThrown != null) {
                    // An injected exception is paired with exit code 42, so hasCompleted is true
                    // while run() still throws.
                    exitCode = 42;
                    exception = exceptionToBeThrown;
                } else {
                    String standardOutput = systemProcessInjection.getStandardOutput();
                    if (standardOutput != null) {
                        // Only the non-null parts of the injection are applied, so an injection
                        // that supplies nothing yields empty output.
                        standardOutputStream.writeBytes(standardOutput.getBytes());
                    }
                    String errorOutput = systemProcessInjection.getErrorOutput();
                    if (errorOutput != null) {
                        errorOutputStream.writeBytes(errorOutput.getBytes());
                    }
                    File file = systemProcessInjection.getTempFile();
                    if (file != null) {
                        tempFile = file;
                    }
                    // Any injected error output gives 42, and none gives 0.
                    exitCode = errorOutputStream.size() == 0 ? 0 : 42;
                }
            }, () -> {
                // With no matching injection the call behaves like a missing executable.
                exitCode = 42;
                exception = simulateCreateProcessError(callInfo);
            });
        } else {
            LOGGER.trace("Prozess-Aufruf liefert echte Ergebnisse: {}", callInfo);

            // Everything below runs on the worker thread; the fields it sets become visible to the
            // caller through the join in run().
            thread = ThreadHelper.run(() -> {
                try {
                    Set<String> placeholders = VelocityHelper.extractPlaceholders(callInfo);

                    List<String> evaluatedCommands;
                    // A temp file is created only if the command text names the tempFile
                    // placeholder. Each command part is then evaluated with that name bound to the
                    // file's absolute path.
                    if (placeholders.contains("tempFile")) {
                        if (tempFile == null) {
                            tempFile = FileHelper.createTempFile("velocityTempFile", ".bin");
                        }

                        LOGGER.debug("Ersetze Platzhalter durch Pfad der temporären Datei: {}", tempFile.getAbsolutePath());

                        evaluatedCommands = Stream.of(plainCommands)
                                .map(command -> VelocityHelper.evaluateVelocityString(command, new DefaultMapEntry<>("tempFile", tempFile.getAbsolutePath())))
                                .toList();
                    } else {
                        evaluatedCommands = List.of(plainCommands);
                    }
                    ProcessBuilder processBuilder = new ProcessBuilder(evaluatedCommands);
                    if (baseDir != null) {
                        processBuilder.directory(baseDir);
                    }

                    LOGGER.debug("Prozess gestartet: {}", callInfo);
                    long start = System.currentTimeMillis();

                    process = processBuilder.start();

                    // Both pipes are drained in parallel while waiting, so a child that fills one
                    // pipe cannot block before it exits.
                    Thread standardReaderThread = readStream(process.getInputStream(), standardOutputStream, charset);
                    Thread errorReaderThread = readStream(process.getErrorStream(), errorOutputStream, charset);

                    if (timeout != null) {
                        // On timeout the process is killed and then awaited, so exitValue below
                        // does not throw; the exit code is then whatever the killed process
                        // reports.
                        boolean success = process.waitFor(timeout.toMillis(), TimeUnit.MILLISECONDS);
                        if (!success) {
                            LOGGER.error("TimeOut für Prozess '{}' nach {} ms.", callInfo, timeout.toMillis());
                            process.destroyForcibly();
                            process.waitFor();
                        }
                    } else {
                        process.waitFor();
                    }
                    exitCode = process.exitValue();
                    // make sure the outputs are completely collected
                    standardReaderThread.join();
                    errorReaderThread.join();

                    long stop = System.currentTimeMillis();
                    long duration = stop - start;

                    // A non-zero exit is only logged here and not turned into an exception;
                    // callers see it through the exit code or the error output.
                    if (exitCode == 0) {
                        LOGGER.debug("Prozess '{}' nach {} ms erfolgreich abgeschlossen ", callInfo, duration);
                    } else {
                        LOGGER.error("Prozess '{}' nach {} ms fachlich-fehlerhaft abgeschlossen mit exitCode '{}' und der Fehlermeldung:\n{}", callInfo, duration, exitCode, getErrorOutputString());
                    }
                } catch (Exception e) {
                    // Any failure, whether on start, on interruption or in placeholder evaluation,
                    // is kept for run(); exitCode stays null if the failure came before the
                    // process finished.
                    exception = e;
                    LOGGER.error("Prozess '{}' nach {} ms technisch-fehlerhaft abgeschlossen mit exitCode '{}'.", callInfo, timeout, exitCode, e);
                }
            });
        }
    }

    /**
     * Trims each part, drops parts that trimToNull maps to null, and joins the rest with single
     * spaces. For example, " git " and "status" give "git status".
     */
    private static String createCallInfo(String... plainCommands) {
        return Stream.of(plainCommands).map(StringUtils::trimToNull).filter(Objects::nonNull).collect(Collectors.joining(" "));
    }

    private static Exception simulateCreateProcessError(String callInfo) {
        // Dumps every registered injection to the error log to show why nothing matched, then
        // returns an IOException shaped like the one a missing program causes.
        ObjectUtils.dumpCollection("Verfügbare SystemProcessInjections", SYSTEM_PROCESS_INJECTIONS, SystemProcessInjection::toString, LOGGER::error);
        return new IOException("Cannot run program \"" + callInfo + "\": CreateProcess error=2, Das System kann die angegebene Datei nicht finden");
    }

    /**
     * The list is static, so without this call injections from one case stay active for the next.
     */
    public static void clearTestInjections() {
        LOGGER.trace("Lösche ALLE Injections");
        SYSTEM_PROCESS_INJECTIONS.clear();
    }

    public static void setIsSimulatedExecution(boolean isSimulatedExecution) {
        SystemProcess.isSimulatedExecution = isSimulatedExecution;
    }

    public static boolean hasInjection(SystemProcessInjection systemProcessInjection) {
        return SYSTEM_PROCESS_INJECTIONS.contains(systemProcessInjection);
    }

    /**
     * Block on the execution and collect the results.
     * Always invoke immediately after starting the process.
     */
    public void run() {
        // Null in simulated mode, where the constructor already set the results.
        if (thread != null) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                throw new RuntimeException("Fehler bei der Ausführung von: " + callInfo, e);
            }
        }
        // Checked after the join, so a failure on the worker thread surfaces here as a
        // RuntimeException that names the command.
        if (exception != null) {
            throw new RuntimeException("Fehler bei der Ausführung von: " + callInfo, exception);
        }
    }

    public static Thread readStream(InputStream stream, OutputStream out, Charset charset) {
        // The writer encodes lines in the platform default charset; only the reading side uses the
        // charset passed in.
        PrintWriter pw = new PrintWriter(out);
        return ThreadHelper.run(() -> {
            try {
                BufferedReader standardReader = new BufferedReader(new InputStreamReader(stream, charset));
                String line;
                // Each line is re-terminated with the system line separator, which linesOf splits
                // on; a final line without a terminator still gains one.
                while ((line = standardReader.readLine()) != null) {
                    pw.println(line);
                }
                pw.flush();
                // Closing the writer also closes the target buffer, but closing a
                // ByteArrayOutputStream has no effect, so the buffer can still be read.
                pw.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
    }

    public Integer getExitCode() {
        return exitCode;
    }

    /**
     * Does not check completion; in real mode the temp file is assigned on the worker thread, so
     * the answer is reliable only after run().
     */
    public boolean hasTempFile() {
        return getTempFile() != null;
    }

    public File getTempFile() {
        return tempFile;
    }

    public boolean hasCompleted() {
        return getExitCode() != null;
    }

    /**
     * Guards output access, because before an exit code exists the buffers may still be filling.
     */
    private void assertExecuted() {
        if (!hasCompleted()) {
            throw new RuntimeException("Dieser Prozess wurde noch nicht abgeschlossen.");
        }
    }

    public List<String> getErrorOutputLines() {
        return linesOf(getErrorOutputString());
    }

    public List<String> getStandardOutputLines() {
        return linesOf(getStandardOutputString());
    }

    /**
     * String.split drops trailing empty strings, so a final separator adds no empty element, while
     * an empty string yields one empty element.
     */
    private static List<String> linesOf(String string) {
        return Stream.of(string.split(System.lineSeparator())).toList();
    }

    public String getErrorOutputString() {
        assertExecuted();
        return errorOutputStream.toString();
    }

    public String getStandardOutputString() {
        assertExecuted();
        return standardOutputStream.toString();
    }

    public List<String> getOutputLines() {
        assertExecuted();
        // Error output, if any, replaces standard output entirely rather than being merged with
        // it.
        if (getErrorOutputString().isEmpty()) {
            return getStandardOutputLines();
        } else {
            return getErrorOutputLines();
        }
    }

    public String callInfo() {
        return callInfo;
    }

    public static void addInjection(SystemProcessInjection injection) {
        if (!isSimulatedExecution) {
            LOGGER.warn("ACHTUNG! Eine Injection ohne aktivierten Simulations-Modus!");
        } else {
            LOGGER.trace("Neue Injection: " + injection);
        }
        // Registering without simulation only logs a warning; the injection is still stored and
        // takes effect once simulation is switched on.
        SYSTEM_PROCESS_INJECTIONS.add(0, injection);
    }

    public static Optional<SystemProcessInjection> findInjection(String callInfo) {
        // Matches against callInfo, the trimmed and space-joined command before placeholder
        // substitution.
        return SYSTEM_PROCESS_INJECTIONS.stream()
                .filter((injection) -> injection.evaluate(callInfo))
                .findFirst();
    }
}
