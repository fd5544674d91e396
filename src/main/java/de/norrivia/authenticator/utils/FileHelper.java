package de.norrivia.authenticator.utils;

import de.norrivia.authenticator.util.ThrowingConsumer;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.stream.Stream;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Verantwortlich für alle Datei-Zugriffe.
 */
public class FileHelper {

    /**
     * Das temporäre Verzeichnis. Angelegt oder gelöscht werden darf in den Hilfsmethoden nur,
     * wenn die Datei in diesem Verzeichnis liegt.
     */
    private static final File TEMP_DIRECTORY = new File(System.getProperty("java.io.tmpdir"));

    /**
     * Löscht eine Datei normal.
     */
    public static final ThrowingConsumer<Path, IOException> DEFAULT_DELETION_STRATEGY = Files::delete;

    /**
     * This is shared by every delete call, including the shutdown wipe thread.
     */
    private static ThrowingConsumer<Path, IOException> deletionStrategy = DEFAULT_DELETION_STRATEGY;

    private final static Logger LOGGER = LoggerFactory.getLogger(FileHelper.class);

    /**
     * Enthält alle Dateien, die am Ende des Programms gelöscht werden müssen.
     * Die LinkedHashSet stellt sicher, dass die Elemente unveränderte Reihenfolge haben.
     * Damit könnte man also auch Verzeichnisse löschen: der Wipe-Thread muss Dateien in einem
     * Verzeichnis vor dem Verzeichnis löschen, sonst wäre es nicht leer und damit nicht löschbar.
     */
    private static LinkedHashSet<String> fileList = new LinkedHashSet<String>();

    /**
     * Dieses Verzeichnis wird statt dem echten "user.home" Verzeichnis als Home-Verzeichnis betrachtet. 
     */
    private static File testUserHome;

    /**
     * Dieses Verzeichnis wird statt dem echten "install4J.appDir" Verzeichnis als Installationsverzeichnis betrachtet.
     */
    private static File testInstallationDir;

    /**
     * Nur für Tests.
     * Nicht für Produktivzwecke.
     */
    public static void setDeletionStrategy(final ThrowingConsumer<Path, IOException> deletionStrategy) {
        // Stays in effect for all later deletions until DEFAULT_DELETION_STRATEGY is set again.
        FileHelper.deletionStrategy = deletionStrategy;
    }

    /**
     * Das Löschen der Dateien muss am Ende der Ausführung erfolgen:
     * Hier wird im JVM der Thread bekannt gemacht, der am Ende seine Arbeit tut.
     */
    public static void initFileDeletion() {
        // Each call registers another hook thread.
        Runtime.getRuntime().addShutdownHook(wipeThread());
    }

    /**
     * Liefert einen Thread, der bei {@link #initFileDeletion()} registriert wird bzw. direkt für Tests 
     * zur Verfügung steht.
     */
    public static Thread wipeThread() {
        return new Thread(() -> {
            // Mache eine Kopie der Liste, um darauf neue Verzeichnisse hinzufügen zu können.
            LinkedHashSet<String> localCopy;
            // The set is swapped under the class lock. Paths added after the swap go into the
            // fresh set and are not deleted by this run.
            synchronized (FileHelper.class) {
                localCopy = fileList;
                // Und weil die Liste weiter mit neuen Verzeichnissen gefüllt wird, 
                // erzeugen wir eine neue.
                fileList = new LinkedHashSet<>();
            }

            // Drehe die Liste herum: jetzt wird als Erstes eine Datei gelöscht, dann das Verzeichnis, dann
            // das Verzeichnis darüber.
            ArrayList<String> toBeDeleted = new ArrayList<>(localCopy);
            // Entries registered as [dir, dir/file] become [dir/file, dir], so the directory is
            // empty by the time it is reached.
            Collections.reverse(toBeDeleted);

            for (final String file : toBeDeleted) {
                try {
                    // Wipe mode overwrites file contents first. A file that cannot be written
                    // throws, and the catch below logs it so the remaining entries are still
                    // processed.
                    delete(new File(file), true);
                }
                catch (RuntimeException e) {
                    LOGGER.error("Die Datei '{}' konnte nicht sicher gelöscht werden.", file, e);
                }
            }
        });
    }

    /**
     * Meldet eine Datei an, die am Ende des Programms gelöscht werden soll.
     *
     * @param file Die Datei.
     */
    public static void wipeFileOnShutDown(File file) {
        if (file != null) {
            // The absolute path is stored, so a later change of the working directory does not
            // change the target. Adding a path twice keeps its first position.
            fileList.add(file.getAbsolutePath());
        }
    }

    /**
     * Liefert den Suffix (Buchstaben nach dem letzten '.') zurück, sofern vorhanden.
     *
     * @param filename Der Name einer Datei
     * @return Optional.empty() oder der String nach dem letzten '.' bis zum Ende des Filenames.
     */
    public static Optional<String> getFilenameSuffix(String filename) {
        // Examples: "a.tar.gz" gives "gz", ".bashrc" gives "bashrc", "name." gives "", and a name
        // without a dot or null gives empty.
        return Optional.ofNullable(filename)
                       .filter(f -> f.contains("."))
                       .map(f -> f.substring(f.lastIndexOf(".") + 1));
    }

    /**
     * Prüft, ob die Datei eine von den angegebenen Endungen hat oder nicht:
     * <pre>
     *     isFileSuffix(&quot;file.jpeg&quot;, &quot;jpeg&quot;, &quot;png&quot;) liefert Optional(&quot;jpeg&quot;)
     *     isFileSuffix(&quot;file.jpg&quot;, &quot;jpeg&quot;, &quot;png&quot;) liefert Optional.empty()
     *     isFileSuffix(&quot;file&quot;, &quot;jpeg&quot;, &quot;png&quot;) liefert Optional.empty()
     * </pre>
     * Ohne Endungen oder mit nur der leeren Endung:
     * <pre>
     *     isFileSuffix(&quot;file&quot;, &quot;&quot;) liefert dann Optional.of(&quot;&quot;)
     * </pre>
     *
     * @param filename Ein Dateiname
     * @param suffixes Zu prüfende Endungen, also ohne den Punkt ('.')
     * @return Die passende Endung, sonst Optional.empty()
     */
    public static Optional<String> isFileSuffix(String filename, String... suffixes) {
        Optional<String> filenameSuffix = getFilenameSuffix(filename);
        if (filenameSuffix.isPresent()) {
            // The comparison ignores case, and the candidate is returned as spelled: ("a.JPG",
            // "jpg") gives Optional("jpg"). With no candidates, a name that has a suffix gives
            // empty.
            return Stream.of(suffixes)
                         .filter(candidate -> org.apache.commons.lang3.StringUtils.equalsIgnoreCase(candidate, filenameSuffix.get()))
                         .findFirst();
        }
        // Reached only when the name has no dot at all. "name." has a suffix "" and is handled
        // above.
        return (suffixes.length == 0 || (suffixes.length == 1 && suffixes[0].isEmpty())) ? Optional.of("") : Optional.empty();
    }

    /**
     * Liefert den Dateinamen ohne Endung (Buchstaben nach dem letzten '.').
     *
     * @param filename Der Name einer Datei
     * @return Der Filename ohne ".xxx" Endung
     */
    public static String getFilenamePrefix(String filename) {
        // "a.b.c" gives "a.b". A name without a dot is returned unchanged, and null stays null.
        return Optional.ofNullable(filename)
                       .filter(f -> f.contains("."))
                       .map(f -> f.substring(0, f.lastIndexOf(".")))
                       .orElse(filename);
    }

    /**
     * Das Home-Verzeichnis des Benutzers.
     *
     * @return "user.home" Variable, anders wenn setTestUserHome gesetzt wurde
     */
    public static File getUserHome() {
        // A test directory, if set, always wins over the "user.home" property.
        return Optional.ofNullable(testUserHome)
                       .orElseGet(() -> new File(System.getProperty("user.home")));
    }

    /**
     * Wenn eine gängige Nutzung des NorriviaAuthenticator vorgenommen wird, hinterlässt er Dateien in einem bestimmten
     * Nutzerverzeichnis - nämlich in "user.home". Für Tests soll es aber ein Verzeichnis außerhalb des echten
     * Nutzerverzeichnisses geben.
     * <p/>
     * Daher darf mit dieser Methode das echte Verzeichnis übersteuert werden - aber natürlich NUR für
     * Testzwecke.
     *
     * @param directory Das zu verwendende Verzeichnis
     */
    public static void setTestUserHome(final File directory) {
        testUserHome = directory;
        if (directory == null) {
            // testUserHome is already null here, so the logged path is the real home directory.
            LOGGER.info("\"user.home\" zeigt nun wieder auf das echte Verzeichnis: {}", getUserHome().getAbsolutePath());
        }
        else {
            LOGGER.warn("ACHTUNG: \"user.home\" wird überschrieben durch: {}", directory.getAbsolutePath());
        }
    }

    /**
     * Liefert das Download-Verzeichnis.
     *
     * @return File User.home/Downloads
     */
    public static File getDownloadDirectory() {
        return new File(getUserHome(), "Downloads");
    }

    /**
     * Liefert den Desktop des Benutzers.
     *
     * @return File User.home/Desktop
     */
    public static File getDesktop() {
        return new File(getUserHome(), "Desktop");
    }

    /**
     * Liefert das Verzeichnis .norrivia-authenticator im Home-Verzeichnis des Benutzers.
     *
     * @return File User.home/.norrivia-authenticator
     */
    public static File getNorriviaAuthenticatorUserDirectory() {
        return new File(getUserHome(), ".norrivia-authenticator");
    }

    /**
     * Liefert das Installationsverzeichnis ("install4j.appDir").
     *
     * @return Das Verzeichnis als File, oder null, wenn es nicht bekannt ist.
     */
    public static File getInstallationDirectory() {
        // Null when neither a test directory is set nor the property exists.
        return Optional.ofNullable(testInstallationDir)
                       .orElseGet(() -> {
                           String property = System.getProperty("install4j.appDir");

                           if (property == null) {
                               return null;
                           }

                           return new File(property);
                       });
    }

    /**
     * Für Tests soll ein anderes Installationsverzeichnis als das echte verwendet werden können.
     * <p/>
     * Daher darf mit dieser Methode das echte Verzeichnis übersteuert werden - aber natürlich NUR für Testzwecke.
     *
     * @param directory Das zu verwendende Verzeichnis
     */
    public static void setTestInstallationDirectory(final File directory) {
        testInstallationDir = directory;
        if (directory == null) {
            LOGGER.info("\"install4J.appDir\" würde nun wieder auf das echte Verzeichnis zeigen. Wenn die Variable denn innerhalb der Tests verfügbar wäre. Ist sie aber nicht.");
        }
        else {
            LOGGER.warn("ACHTUNG: \"install4J.appDir\" wird überschrieben durch: {}", directory.getAbsolutePath());
        }
    }

    /**
     * Liefert ein relatives File, das eine Reihe von Pfad-Elementen übernimmt.
     *
     * @param path Eine Reihe von Bezeichnungen, z.B. "docs", ".metadata", "log.log"
     * @return Eine Datei
     */
    public static File getFile(final String... path) {
        // A null root makes the result relative: ("docs", "log.log") gives docs/log.log. With no
        // elements the result is null.
        return getFile(null, path);
    }

    /**
     * Liefert ein File ausgehend von einem anderen File, das eine Reihe von Pfad-Elementen übernimmt.
     *
     * @param root Das Ausgangs-File
     * @param path Eine Reihe von Bezeichnungen, z.B. "docs", ".metadata", "log.log"
     * @return Eine Datei
     */
    public static File getFile(final File root, final String... path) {
        File result = root;
        if (path != null) {
            for (String pathElement : path) {
                result = new File(result, pathElement);
            }
        }
        // Each element may itself contain separators or "..". An empty or null path returns root
        // unchanged.
        return result;
    }

    /**
     * Liefert das "doc" Verzeichnis im Installationsverzeichnis.
     *
     * @return doc directory
     */
    public static File getDocDirectory() {
        // Without an installation directory the parent is null, so this is the relative path
        // "doc", resolved against the working directory.
        return new File(getInstallationDirectory(), "doc");
    }

    /**
     * Liefert die Datei "norrivia-authenticator.log".
     *
     * @return norrivia-authenticator.log in .norrivia-authenticator
     */
    public static File getLogFile() {
        return new File(getNorriviaAuthenticatorUserDirectory(), "norrivia-authenticator.log");
    }

    /**
     * Erzeugt eine (leere) Datei in einem übergebenen Verzeichnis.
     * <p/>
     * Dabei wird intern abgeprüft, ob das übergebene Verzeichnis wirklich im Temp-Verzeichnis liegt; falls das nicht
     * zutrifft, wird eine Exception geschmissen.
     *
     * @param dir      Das Verzeichnis, in dem die Datei erstellt werden soll.
     * @param fileName Der Name der Datei.
     * @return Die (leere) Datei.
     */
    public static File createTempFile(File dir, String fileName) {
        // Checked before mkdirs so that nothing is created outside the temp directory.
        assertIsFileInTempDirectory(dir);

        try {
            if (!dir.exists()) {
                dir.mkdirs();
            }

            File f = new File(dir, fileName);
            LOGGER.trace("Lege (leere) Datei an: {}", f.getAbsolutePath());
            // An existing file of that name is kept as it is. createNewFile then returns false and
            // the same File is returned.
            f.createNewFile();
            // At JVM exit, deleteOnExit removes entries in reverse order of registration, so this
            // file goes before a directory registered earlier.
            f.deleteOnExit();

            // Checked again because fileName may contain ".." or separators that lead out of dir.
            assertIsFileInTempDirectory(f);

            return f;
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static File createTempFile(String prefix, String suffix) throws IOException {
        // Always created in the default temp directory, so no location check is needed.
        Path tempPath = Files.createTempFile(prefix, suffix);
        File tempFile = tempPath.toFile();
        tempFile.deleteOnExit();
        return tempFile;
    }

    /**
     * Prüft, ob die Datei (auch in Unterverzeichnissen) im Temp-Verzeichnis liegt.
     *
     * @param dir Die zu prüfende Datei.
     * @return true, wenn die Datei im Temp-Verzeichnis liegt.
     */
    public static boolean isFileInTempDirectory(File dir) {
        // Reaching the root without a match means false. The temp directory itself is not counted
        // as inside, because only parents are compared.
        if (dir.getParentFile() == null) {
            return false;
        }

        try {
            // isSameFile resolves links and differing spellings of one path. The exists check
            // comes first because isSameFile needs existing files for paths that are not equal.
            if (dir.getParentFile()
                   .exists() && Files.isSameFile(dir.getParentFile()
                                                    .toPath(), TEMP_DIRECTORY.toPath())) {
                return true;
            }

            return isFileInTempDirectory(dir.getParentFile());
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Prüft auf das Vorhandensein der übergegebenen Datei in dem temporären Verzeichnis.
     *
     * @param dir Die zu prüfende Datei.
     * @throws RuntimeException Wenn die Datei NICHT im temporären Verzeichnis liegt.
     */
    public static void assertIsFileInTempDirectory(File dir) {
        if (!isFileInTempDirectory(dir)) {
            throw new RuntimeException("Die Datei ist eine ECHTE Datei, die NIEMALS angefasst werden darf: " + dir);
        }
    }

    public static File getTempDirectory() {
        return TEMP_DIRECTORY;
    }

    /**
     * Erzeuge ein temporäres Verzeichnis.
     *
     * @param dir Das Präfix des Namens des temporären Verzeichnisses.
     * @return Datei Das neu erzeugte Verzeichnis
     */
    public static File createTempDirectory(String dir) {
        try {
            Path path = Files.createTempDirectory(dir);
            LOGGER.trace("Lege temporäres Verzeichnis an: {}", path.toFile()
                                                                   .getAbsolutePath());
            File file = path.toFile();
            // deleteOnExit can remove the directory only if it is empty at exit.
            file.deleteOnExit();

            assertIsFileInTempDirectory(file);

            return file;
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Erzeugt ein Verzeichnis unterhalb eines temporären Basis-Verzeichnisses.
     *
     * @param base      Das temporäre Basis-Verzeichnis, an das das temporäre Verzeichnis angehängt wird.
     * @param directory Das Verzeichnis, das erstellt werden soll.
     * @return Datei Das neu erzeugte Verzeichnis
     */
    public static File createTempDirectory(File base, String ... directory) {
        assertIsFileInTempDirectory(base);

        File newTempDirectory = getFile(base, directory);
        LOGGER.trace("Lege Verzeichnis an: {}", newTempDirectory.getAbsolutePath());
        // mkdirs returns false both when the directory already exists and when it cannot be
        // created. In either case the method continues.
        if (!newTempDirectory.mkdirs()) {
            LOGGER.warn("Das Verzeichnis [{}] existiert bereits!", newTempDirectory.getAbsolutePath());
        }

        // Checked again because the path elements may contain "..".
        assertIsFileInTempDirectory(newTempDirectory);

        // Only the leaf is registered. Intermediate directories created by mkdirs stay behind.
        newTempDirectory.deleteOnExit();

        return newTempDirectory;
    }

    /**
     * Löscht die Datei bzw. das Verzeichnis rekursiv, ohne den Inhalt zu überschreiben.
     *
     * @param fileToDelete Die Datei bzw. das Verzeichnis.
     * @return true, wenn das Löschen erfolgreich war.
     */
    public static Boolean delete(File fileToDelete) {
        return delete(fileToDelete, false);
    }

    /**
     * Löscht FileOrFolder rekursiv und berücksichtigt sensitive Inhalte im Wipe-Fall
     *
     * @param fileOrFolder Die Datei bzw. das Verzeichnis
     * @param wipe         Ob der Dateiinhalt vor dem Löschen überschrieben wird
     * @return true, wenn das Löschen erfolgreich war; false, wenn es fehlschlägt oder die Datei nicht vorhanden ist
     */
    public static Boolean delete(File fileOrFolder, boolean wipe) {
        if (fileOrFolder == null) {
            LOGGER.error("Keine Datei bzw. Verzeichnis angegeben");
            return false;
        }

        if (fileOrFolder.exists()) {

            String typ;
            if (fileOrFolder.isFile()) {
                typ = "Datei";
            }
            else if (fileOrFolder.isDirectory()) {
                typ = "Verzeichnis";
            }
            else {
                typ = "Unbekannter FileType: " + fileOrFolder.getAbsolutePath();
            }

            LOGGER.trace("Lösche {}: {}", typ, fileOrFolder.getAbsolutePath());

            // listFiles is null for plain files, so recursion only enters directories. Children go
            // first so the directory is empty when deleted. A child that cannot be deleted makes
            // the directory deletion fail with an IOException, and false is returned.
            File[] allContents = fileOrFolder.listFiles();
            if (allContents != null) {
                for (File file : allContents) {
                    delete(file, wipe);
                }
            }

            // Für Dateien (nicht Verzeichnisse):
            // Dateieinhalt wipen durch Überschreiben mit Rauschen, dann Löschen
            if (fileOrFolder.isFile() && wipe) {
                // Unlike the other failures, this one throws instead of returning false.
                if (!fileOrFolder.canWrite()) {
                    throw new RuntimeException("Die Datei kann nicht sicher gelöscht werden: " + fileOrFolder.getAbsolutePath());
                }
                else {
                    LOGGER.debug("Die Datei wird sicher gelöscht: {}", fileOrFolder.getAbsolutePath());
                }

                // "rws" writes content and metadata to storage synchronously, so the noise reaches
                // the device before deletion.
                try (RandomAccessFile raf = new RandomAccessFile(fileOrFolder, "rws")) {
                    final long length = fileOrFolder.length();
                    final SecureRandom random = new SecureRandom();
                    long pos;
                    raf.seek(0);
                    pos = raf.getFilePointer();
                    byte[] data = new byte[64];
                    // The file is overwritten in whole 64-byte blocks until the position reaches
                    // the length. A 100-byte file gets two blocks, 128 bytes, and an empty file
                    // gets none.
                    while (pos < length) {
                        random.nextBytes(data);
                        raf.write(data);
                        pos += data.length;
                    }
                }
                catch (Exception e) {
                    throw new RuntimeException("Fehler beim sicheren Löschen", e);
                }
            }

            try {
                final Path t = fileOrFolder.toPath();
                // Goes through deletionStrategy so that tests can replace it. Files.delete throws
                // on a non-empty directory, which leads to false below.
                deletionStrategy.accept(t);
                return true;
            }
            catch (IOException e) {
                LOGGER.error("Die Datei '{}' konnte nicht gelöscht werden.", fileOrFolder.getAbsolutePath(), e);
                return false;
            }
        }
        else {
            LOGGER.error("Datei bzw. Verzeichnis existiert nicht: {}", fileOrFolder.getAbsolutePath());
            return false;
        }
    }

    /**
     * Ermöglicht den Aufruf des Dateiauswahldialogs von Swing - finde das Verzeichnis.
     *
     * @param dialogTitle      Name des Dialogs
     * @param currentDirectory Vorbelegung vorhandenes Verzeichnis
     * @param showCall         Wir nutzen ein "BiFunction", damit in den Tests über Mocks eine Vorbelegung ermöglicht wird.
     * @return Wenn ein Verzeichnis ausgewählt wurde: das Verzeichnis; sonst null.
     * @see #selectFileSwing(String, File, String, BiFunction, Map)
     */
    public static File selectDirectorySwing(String dialogTitle,
                                            File currentDirectory,
                                            final BiFunction<JFileChooser, Component, Integer> showCall) {
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle(dialogTitle);
        chooser.setCurrentDirectory(currentDirectory);
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

        // showCall receives the chooser and a null parent and returns the chooser's result code.
        // Cancel or error gives null.
        int result = showCall.apply(chooser, null);

        if (result == JFileChooser.APPROVE_OPTION) {
            return chooser.getSelectedFile();
        }

        return null;
    }

    /**
     * Ermöglicht den Aufruf des Dateiauswahldialogs von Swing.
     *
     * @param dialogTitle       Name des Dialogs
     * @param currentDirectory  Vorbelegung vorhandenes Verzeichnis, darin wird vorbelegte Datei gesucht
     * @param initFilename      Vorbelegung des Dateinamens, falls nicht leer
     * @param showCall          Wir nutzen ein "BiFunction", damit in den Tests über Mocks eine Vorbelegung ermöglicht wird.
     * @param supportedSuffixes Welche Dateiendungen sind möglich (Endung inkl. Punkt -> Beschreibung)? Kann leer sein.
     * @return Wenn eine Datei ausgewählt wurde: die Datei; sonst null.
     * @see #selectDirectorySwing(String, File, BiFunction)
     */
    public static File selectFileSwing(String dialogTitle,
                                       final File currentDirectory,
                                       final String initFilename,
                                       final BiFunction<JFileChooser, Component, Integer> showCall,
                                       final Map<String, String> supportedSuffixes) {
        JFileChooser chooser = new JFileChooser() {
            /**
             * Wenn die Datei existiert, dann zeige Dialogbox zur Bestätigung des Überschreibens.
             */
            @Override
            public void approveSelection() {
                // Confirmation happens only in save dialogs. Declining returns without approving,
                // so the dialog stays open.
                if (getDialogType() == SAVE_DIALOG) {
                    final File selectedFile = getSelectedFile();
                    if (selectedFile != null && selectedFile.exists() && !userConfirmsOverwriteSwing(this, selectedFile)) {
                        return;
                    }
                }

                super.approveSelection();
            }
        };
        chooser.setDialogTitle(dialogTitle);

        chooser.setCurrentDirectory(currentDirectory);
        if (org.apache.commons.lang3.StringUtils.isNotBlank(initFilename)) {
            chooser.setSelectedFile(new File(initFilename));
        }


        chooser.addChoosableFileFilter(new FileFilter() {
            @Override
            public boolean accept(File f) {
                if (f == null) {
                    return false;
                }

                // Endung inkl. Punkt, passend zu den Schlüsseln von supportedSuffixes:
                String filenameSuffix = "." + getFilenameSuffix(f.getName()).map(String::toLowerCase)
                                                                            .orElse("");
                boolean suffixMatches = supportedSuffixes.keySet()
                                                         .stream()
                                                         .map(String::toLowerCase)
                                                         .anyMatch(ss -> ss.equals(filenameSuffix));

                // The preset file stays visible even when its suffix is not in the map.
                boolean isInitialFile = org.apache.commons.lang3.StringUtils.equalsIgnoreCase(f.getName(), initFilename);

                return f.isDirectory()
                        || suffixMatches
                        || isInitialFile;
            }

            @Override
            public String getDescription() {
                return "Alle unterstützten Typen";
            }
        });
        // One extra filter for each map entry, in the map's iteration order. Each checks the end
        // of the name, ignoring case.
        supportedSuffixes.forEach((suffix, description) ->
                                          chooser.addChoosableFileFilter(new FileFilter() {
                                              @Override
                                              public boolean accept(File f) {
                                                  if (f == null) {
                                                      return false;
                                                  }
                                                  return f.isDirectory()
                                                          || f.getName()
                                                              .toLowerCase()
                                                              .endsWith(suffix.toLowerCase());
                                              }

                                              @Override
                                              public String getDescription() {
                                                  return description;
                                              }
                                          }));
        chooser.setAcceptAllFileFilterUsed(true);

        int result = showCall.apply(chooser, null);

        if (result == JFileChooser.APPROVE_OPTION) {
            return chooser.getSelectedFile();
        }

        return null;
    }


    /**
     * Zeigt den Überschreiben-Dialog an und liefert die Benutzerentscheidung.
     *
     * @param parent       Die übergeordnete Komponente
     * @param selectedFile Die ausgewählte Datei
     * @return Benutzer bestaetigt das Überschreiben
     */
    public static boolean userConfirmsOverwriteSwing(final Component parent,
                                                     final File selectedFile) {
        int response = JOptionPane.showConfirmDialog(
                parent,
                "Die Datei " + selectedFile.getName() + " existiert bereits.\n\nSoll diese Datei überschrieben werden?",
                "Datei existiert bereits",
                JOptionPane.YES_NO_OPTION,
                JOptionPane.WARNING_MESSAGE
        );

        // Closing the dialog counts as "no".
        return response == JOptionPane.YES_OPTION;
    }

}
