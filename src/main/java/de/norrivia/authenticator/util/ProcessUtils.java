/*
 * Builds reusable functions that pull a result out of a finished SystemProcess, and runs commands
 * through SystemProcess to feed them. A value function reads either the captured standard output
 * or a file the process wrote, a factory turns that value into the caller's type, and a separate
 * handler takes over whenever the process wrote anything to standard error. Functions that read
 * standard output must be applied only after the process has run, because SystemProcess refuses
 * output access before it has an exit code.
 */
package de.norrivia.authenticator.util;

import de.norrivia.authenticator.utils.CsvResult;
import de.norrivia.authenticator.utils.CsvUtils;
import de.norrivia.authenticator.utils.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.time.Duration;
import java.util.List;
import java.util.function.Function;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessUtils {
    /**
     * Wraps a stream converter so that it reads the temp file the process filled in. The stream is
     * closed as soon as the converter returns, so the converter must consume it fully and not keep
     * it.
     */
    public static <E> Function<SystemProcess, E> OUTPUTFILE_CONVERTER(Function<InputStream, E> converter) {
        return (systemProcess) -> {
            // A temp file exists only when the command named the tempFile placeholder or a
            // simulated injection supplied one; otherwise control falls through to the exception
            // below.
            if (systemProcess.hasTempFile()) {
                File outputFile = systemProcess.getTempFile();
                try (InputStream inputStream = new FileInputStream(outputFile)) {
                    return converter.apply(inputStream);
                } catch (IOException e) {
                    // I/O errors on opening or closing are rethrown unchecked so the lambda fits
                    // Function's signature.
                    throw new RuntimeException(e);
                }
            }
            throw new RuntimeException("Keine temporäre Ausgabedatei gefunden");
        };
    }
    /**
     * Works like OUTPUTFILE_CONVERTER but reads a file the caller chose, for commands that write
     * to a fixed path. The file is checked when the function is applied, not when it is built.
     */
    public static <E> Function<SystemProcess, E> PREDEFINED_OUTPUTFILE_CONVERTER(File predefinedOutputFile, Function<InputStream, E> converter) {
        return (systemProcess) -> {
            if (predefinedOutputFile != null && predefinedOutputFile.exists()) {
                try (InputStream inputStream = new FileInputStream(predefinedOutputFile)) {
                    return converter.apply(inputStream);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
            throw new RuntimeException("Temporäre Ausgabedatei nicht gefunden: " + predefinedOutputFile);
        };
    }

    public static Function<SystemProcess, CsvResult> OUTPUTFILE_CSV_CONTENT(CSVFormat csvFormat) {
        return OUTPUTFILE_CONVERTER((inputStream) -> {
            return CsvUtils.getCsvResult(inputStream, csvFormat);
        });
    }

    public static Function<SystemProcess, CsvResult> PREDEFINED_OUTPUTFILE_CSV_CONTENT(File predefinedOutput, CSVFormat csvFormat) {
        return PREDEFINED_OUTPUTFILE_CONVERTER(predefinedOutput, (inputStream) -> {
            return CsvUtils.getCsvResult(inputStream, csvFormat);
        });
    }

    /**
     * Reads the whole temp file into memory and decodes it with the charset given here, which is
     * independent of the charset the process was started with.
     */
    public static Function<SystemProcess, String> OUTPUTFILE_PLAIN_CONTENT(Charset charset) {
        return OUTPUTFILE_CONVERTER((inputStream) -> {
            try {
                return new String(IOUtils.toByteArray(inputStream), charset);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });
    }

    public static Function<SystemProcess, String> STANDARDOUTPUT_CONTENT() {
        // getStandardOutputString throws while the process has no exit code, so this suits only
        // processes that have already run.
        return SystemProcess::getStandardOutputString;
    }

    private static Logger LOGGER = LoggerFactory.getLogger(ProcessUtils.class);

    public static List<String> getOutputLines(ProcessBuilder processBuilder, Charset charset) {
        return runProcess(processBuilder, charset).getOutputLines();
    }

    public static SystemProcess runProcess(ProcessBuilder processBuilder, Charset charset) {
        // run blocks until the process ends and rethrows any failure wrapped in a
        // RuntimeException.
        SystemProcess systemProcess = createSystemProcess(processBuilder, charset);
        systemProcess.run();
        return systemProcess;
    }

    public static SystemProcess createSystemProcess(ProcessBuilder processBuilder, Charset charset) {
        // Only the builder's command list is used: its working directory and environment are not
        // carried over, and the default timeout of the short constructor applies.
        return new SystemProcess(charset, processBuilder.command().toArray(new String[0]));
    }

    /**
     * @see #evaluateSystemProcess(Charset, Function, Function, File, String...)
     */
    public static <E> E evaluateSystemProcess(Charset charset, Function<String, E> factory, File baseDir, String... processCall) {
        // Uses standard output as the value, so the factory receives it as one string; this
        // resolves to the overload whose error handler throws.
        return evaluateSystemProcess(STANDARDOUTPUT_CONTENT(), charset, factory, baseDir, processCall);
    }

    /**
     * @see #evaluateSystemProcess(Function, Charset, Function, Function, File, String...)
     */
    public static <E> E evaluateSystemProcess(Charset charset, Function<String, E> factory, Function<String, E> errorOutputHandler, File baseDir, String... processCall) {
        return evaluateSystemProcess(STANDARDOUTPUT_CONTENT(), charset, factory, errorOutputHandler, baseDir, processCall);
    }

    /**
     * @see #evaluateSystemProcess(Function, Charset, Function, Function, File, String...)
     */
    public static <ValueType, OutputType> OutputType evaluateSystemProcess(Function<SystemProcess, ValueType> valueFunction, Charset charset, Function<ValueType, OutputType> factory, File baseDir, String... processCall) {
        // Default error handler: any error output aborts the call with a RuntimeException whose
        // message is that output.
        return evaluateSystemProcess(valueFunction, charset, factory, (errorOutput) -> {
            throw new RuntimeException(errorOutput);
        }, baseDir, processCall);
    }

    public static <ValueType, OutputType> OutputType evaluateSystemProcess(Function<SystemProcess, ValueType> valueFunction, Charset charset, Function<ValueType, OutputType> factory, Function<String, OutputType> errorOutputHandler, File baseDir, String... processCall) {
        // Unlike the other entry points here, this one limits the run to 30 seconds.
        SystemProcess systemProcess = new SystemProcess(charset, Duration.ofSeconds(30), baseDir, processCall);
        systemProcess.run();

        if (systemProcess.hasTempFile()) {
            LOGGER.trace("Tempfile: {}", systemProcess.getTempFile().getAbsolutePath());
        }

        String errorOutputString = systemProcess.getErrorOutputString();

        // The decision rests on error output alone, not on the exit code. A command that exits
        // with 0 but prints a warning to standard error goes to the handler, and one that fails
        // with a non-zero code but prints nothing goes to the value function.
        if (StringUtils.isNotBlank(errorOutputString)) {
            return errorOutputHandler.apply(errorOutputString);
        } else {
            ValueType output = valueFunction.apply(systemProcess);
            return factory.apply(output);
        }
    }
}
