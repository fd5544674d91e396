/*
 * Copies every .log file in a directory into the given logger at info level, line by line, trimmed
 * and prefixed with the file name, then deletes each file once fully read.
 */
package de.norrivia.authenticator.updater;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogHelper {

    private static Logger log = LoggerFactory.getLogger(LogHelper.class);

    public static void transferInstallationsLogs(Logger logger, File directory) {
        File[] logFiles = directory.listFiles((dir, name) -> name.endsWith(".log"));
        // listFiles gives null when the path is not a readable directory; then nothing is logged,
        // not even the closing debug line.
        if (logFiles != null) {
            for (File logFile : logFiles) {
                logger.debug("Installations Datei: " + logFile.getAbsolutePath());

                try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(new FileInputStream(logFile), Charset.forName("UTF-8")))) {
                    for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                        logger.info("{} >> {}", logFile.getName(), line.trim());
                    }
                    // Deletion runs only after every line was read, so a file whose read fails is
                    // kept.
                    deleteLogFile(logger, logFile);
                } catch (Throwable ex) {
                    // Errors go to this class's own logger, and the loop carries on with the next
                    // file.
                    log.error("Fehler beim Transfer der Log-Dateien: " + ex.getMessage(), ex);
                }
            }

            logger.debug("Installation logs übertragen.");
        }
    }

    private static void deleteLogFile(Logger logger, File logFile) {
        if (!logFile.delete()) {
            logger.warn("Konnte Datei [" + logFile.getAbsolutePath() + "] nicht löschen");
        } else {
            logger.debug("Datei [" + logFile.getAbsolutePath() + "] gelöscht");
        }
    }

}
