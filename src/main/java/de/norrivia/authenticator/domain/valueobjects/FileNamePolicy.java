/*
 * Turns requested file names into usable output paths. Over-long names are cut to 255 characters,
 * keeping the extension. Characters outside a fixed set are stripped or replaced. A name no
 * existing file in a folder uses is picked by adding a counter. getFileNameInTmpFolder makes sure
 * the folder string ends in a separator and then delegates to getUniqueFile. Each change is logged
 * through the caller's logger.
 */
package de.norrivia.authenticator.domain.valueobjects;

import de.norrivia.authenticator.utils.FileHelper;

import java.io.File;
import java.util.Random;
import java.util.function.IntFunction;

import org.slf4j.Logger;

public class FileNamePolicy {

    public static String getFileNameInTmpFolder(Logger LOGGER, String filename, String outdir) {
        // outdir must be non-empty, since charAt(length - 1) on an empty string throws.
        if (outdir.charAt(outdir.length() - 1) != File.separatorChar) {
            outdir += File.separator;
        }

        final String filePathString = getUniqueFile(LOGGER, filename, new File(outdir)).getAbsolutePath();
        return filePathString;
    }

    /**
     * Only an existing entry that is not a directory counts as taken.
     */
    private static boolean checkFileExists(File f) {
        return f != null && f.exists() && !f.isDirectory();
    }

    public static String checkFileNameLength(Logger LOGGER, String filename) {
        if (filename == null) {
            return null;
        }

        final String result;
        // Example: a 300-character "x…x.pdf" has the ending ".pdf" (4 chars), so the first 251
        // characters are kept and ".pdf" is appended, giving exactly 255.
        final int maxLength = 255;
        if (filename.length() > maxLength) {
            final String endung = FileHelper.getFilenameSuffix(filename)
                    .map(suffix -> "." + suffix)
                    .orElse("");
            final String neuerDateiname = filename.substring(0, maxLength - endung.length());

            final String tmp_name = neuerDateiname + endung;
            LOGGER.warn("Dateiname = [{}] ist zu lang! Dateiname gekürzt auf [{}]", filename, tmp_name);
            result = tmp_name;
        } else {
            result = filename;
        }
        return result;
    }

    public static String checkFileNameCharacter(Logger LOGGER, String filename) {
        return checkFileNameCharacter(LOGGER, filename, "");
    }

    public static String checkFileNameCharacter(Logger LOGGER, String filename, String replacement) {
        // Trimming happens before the length comparison, so leading or trailing blanks disappear
        // without a warning.
        filename = filename.trim();
        // Allowed are ASCII letters and digits, space, dot, hyphen, plus, German umlauts and ß,
        // exclamation mark, equals sign and underscore. With the default empty replacement, every
        // removed character shortens the name and triggers the warnings.
        String regex = "[^A-Za-z0-9 \\.\\-\\+ äÄüÜöÖ!=ß_]";

        final String destFilenameFiltered = filename.replaceAll(regex, replacement);

        if (filename.length() != destFilenameFiltered.length()) {
            LOGGER.warn("Dateiname = [" + filename + "] enthält ungültige Zeichen!");
            LOGGER.warn("Dateiname geändert in [" + destFilenameFiltered + "]");
        }

        return destFilenameFiltered;
    }

    /**
     * Index 0 is the plain name, for example "report.pdf". If that exists, indices 1 to 999 give
     * "report  0001.pdf" and so on, with two spaces and four digits. Only when all 1000 are taken
     * does it fall back to random numbers.
     */
    public static File getUniqueFile(Logger logger, String filename, File outdir) {
        final String prefix = FileHelper.getFilenamePrefix(filename);
        final String suffix = FileHelper.getFilenameSuffix(filename).orElse("");

        File result = null;

        // Some attempts with small numbers (0001..0999)
        for (int i = 0; i < 1000; i++) {
            final File needle = createIndexedFile(outdir, prefix, suffix, index -> String.format("%04d.", index), i);

            if (!checkFileExists(needle)) {
                result = needle;
                break;
            }
        }

        if (result == null) {
            // If no viable filename found yet, try random numbers (1000..100000)
            File needle;
            do {
                // nextInt(99001) yields 0..99000, so the number lies in 1000..100000. The loop
                // repeats until a free name turns up and has no attempt limit.
                needle = createIndexedFile(outdir, prefix, suffix, String::valueOf, new Random().nextInt(99000 + 1) + 1000);
            } while (checkFileExists(needle));
            result = needle;
        }

        logger.debug("Neue Datei: [{}]", result);
        return result;
    }

    /**
     * The formatter decides whether a dot separates the number from the suffix. The %04d. pattern
     * includes it, while String::valueOf does not.
     */
    private static File createIndexedFile(File parent, String prefix, String suffix, IntFunction<String> formatter, int index) {
        if (index == 0) {
            return new File(parent, prefix + "." + suffix);
        } else {
            return new File(parent, prefix + "  " + formatter.apply(index) + suffix);
        }
    }
}
