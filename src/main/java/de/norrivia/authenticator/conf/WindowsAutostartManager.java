/*
 * Manages a Windows start-up shortcut for the application, judging autostart state by looking for
 * versioned .lnk files in the per-user and all-users start-up folders. A link in the all-users
 * folder counts as autostart and blocks changes by the user. setAutostart either creates a link
 * for the current version in the user folder or deletes every matching link there. Links are made
 * by writing a temporary VBScript and running it with wscript.exe; the link targets the executable
 * found by probing a fixed list of installation directories.
 */
package de.norrivia.authenticator.conf;

import de.norrivia.authenticator.token.WindowsOS;
import de.norrivia.authenticator.util.FilePattern;
import de.norrivia.authenticator.utils.FileHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WindowsAutostartManager implements AutostartManager {

    /**
     * Regex for shortcut names with a three-part numeric version: "NorriviaAuthenticator
     * 1.4.0.lnk" matches, while "NorriviaAuthenticator.lnk" does not.
     */
    private static final String EA_LNK_PATTERN = "NorriviaAuthenticator \\d+\\.\\d+\\.\\d+\\.lnk";
    private static final Logger LOGGER = LoggerFactory.getLogger(WindowsAutostartManager.class);

    private final Config config;

    /**
     * Detected once per instance; supplies the AppData, LocalAppData, all-users profile and x86
     * program folders used below.
     */
    private final WindowsOS windowsOS = WindowsOS.detect();


    public WindowsAutostartManager(Config config) {
        this.config = config;
        // The result is discarded. The call runs the installation-directory search once and logs
        // an error when no candidate holds the executable.
        isPrivateInstallation();
    }

    protected void deleteAllMatchingWindowsAutostartLinks(File directory) {
        // Links of every version are deleted, not only the current one, so links left by earlier
        // versions go too.
        new FilePattern(directory, EA_LNK_PATTERN)
                .getFiles()
                .forEach(file -> {
                    LOGGER.info("Lösche Autostart-Datei: {}", file.getAbsoluteFile());
                    FileHelper.delete(file);
                });
    }

    protected void createAutostartLink(File directory) {
        // The name uses config.getAppVersion(), and EA_LNK_PATTERN finds it again only when the
        // version has the three-number form.
        File f = new File(directory, "NorriviaAuthenticator " + config.getAppVersion() + ".lnk");
        try {
            File norriviaAuthenticatorDir = getInstallationsVerzeichnis();
            File norriviaAuthenticatorExe = newFile(norriviaAuthenticatorDir, "NorriviaAuthenticator.exe");
            // The argument orders here and in createLnkNoException cancel out, so createLnk
            // receives the executable as target and its directory as working directory.
            createLnkNoException(f, norriviaAuthenticatorDir, norriviaAuthenticatorExe);
        }
        catch (FileNotFoundException e) {
            // A missing installation directory surfaces as an unchecked
            // UnsupportedOperationException; errors while writing the link are only logged.
            throw new UnsupportedOperationException(e);
        }
    }

    /**
     * Every failure of createLnk is logged and swallowed, so callers cannot tell from here whether
     * the link exists.
     */
    private void createLnkNoException(File lnkFile, File targetFile, File workingDir) {
        try {
            createLnk(lnkFile, workingDir, targetFile);
        }
        catch (Exception e) {
            String msg = "Konnte den Link nicht anlegen: " + lnkFile.getAbsolutePath() + " -> "
                    + workingDir.getAbsolutePath();
            LOGGER.error(msg, e);
        }
    }

    private void createLnk(File lnkFile, File targetFile, File workingDir) throws IOException {
        // These checks run before any script does, so a missing target, working directory or link
        // folder fails with a plain FileNotFoundException outside the wrapping below.
        if (!targetFile.exists()) {
            throw new FileNotFoundException("Target not found: " + targetFile.getAbsolutePath());
        }
        if (!workingDir.exists()) {
            throw new FileNotFoundException("Working directory not found: " + workingDir.getAbsolutePath());
        }
        if (!lnkFile.getParentFile().exists()) {
            throw new FileNotFoundException("Cannot create File at: " + lnkFile.getParentFile().getAbsolutePath());
        }

        try {
            // Lines starting with ' are VBScript comments, so the script sets only TargetPath
            // before saving; arguments, icon and working directory stay unset.
            String vbScriptContent = "Set oWS = WScript.CreateObject(\"WScript.Shell\")\n"
                    + "sLinkFile = \"" + lnkFile.getAbsolutePath() + "\"\n"
                    + "Set oLink = oWS.CreateShortcut(sLinkFile)\n"
                    + "    oLink.TargetPath = \"" + targetFile.getAbsolutePath() + "\"\n"
                    + " '  oLink.Arguments = \"\"\n"
                    + " '  oLink.Description = \"NorriviaAuthenticator\"  \n"
                    + " '  oLink.IconLocation = \"" + targetFile.getAbsolutePath() + ", 2\"\n"
                    + " '  oLink.WindowStyle = \"1\"  \n"
                    + " '  oLink.WorkingDirectory = \"" + workingDir.getAbsolutePath() + "\"\n"
                    + "oLink.Save";
            File vbscript = FileHelper.createTempFile("vbscript", ".vbs");
            Files.writeString(vbscript.toPath(), vbScriptContent);
            Process process = new ProcessBuilder().command("wscript.exe", vbscript.getAbsolutePath()).start();
            // Waiting lets the existence check below see the link the script saved; the script's
            // exit code is not read.
            process.waitFor();
            if (lnkFile.exists()) {
                LOGGER.info("Erstellte Verknüpfung: {} -> {}", lnkFile.getAbsolutePath(), targetFile.getAbsolutePath());
            } else {
                LOGGER.error("Fehler bei der Erstellung der Verknüpfung: {} -> {}", lnkFile.getAbsolutePath(), targetFile.getAbsolutePath());
            }
            Files.delete(vbscript.toPath());
        }
        catch (Exception e) {
            throw new IOException(e);
        }
    }

    @Override
    public boolean userCanSetAutostart() {
        // An all-users link makes the setting read-only for the user.
        return !isSystemAutostart();
    }

    /**
     * Liefert immer TRUE, da für Windows der Autostart plattformseitig unterstützt wird.
     */
    @Override
    public boolean isAutostartSupported() {
        return true;
    }

    @Override
    public boolean isAutostart() {
        if (isSystemAutostart()) {
            return true;
        }
        return isUserAutostart();
    }

    private boolean isSystemAutostart() {
        // Only the first pattern match is looked at, and it must still exist on disk.
        return getSystemAutostartFile().filter(File::exists).isPresent();
    }

    private boolean isUserAutostart() {
        return getUserAutostartFile().filter(File::exists).isPresent();
    }

    protected Optional<File> getSystemAutostartFile() {
        List<File> files = new FilePattern(getSystemAutostartDirectory(), EA_LNK_PATTERN).getFiles();
        if (files == null || files.isEmpty()) {
            return Optional.empty();
        }
        else {
            // Only the first match is returned; links of other versions are ignored here.
            return Optional.ofNullable(files.iterator().next());
        }
    }

    protected Optional<File> getUserAutostartFile() {
        List<File> files = new FilePattern(getUserAutostartDirectory(), EA_LNK_PATTERN).getFiles();
        if (files == null || files.isEmpty()) {
            return Optional.empty();
        }
        else {
            return Optional.ofNullable(files.iterator().next());
        }
    }


    /**
     * Das Autostart-Verzeichnis für den aktuellen Benutzer unter Windows.
     */
    protected File getUserAutostartDirectory() {
        File roaming = new File(windowsOS.getAppDataDirectory());
        // Builds Microsoft\Windows\Start Menu\Programs\startup below the roaming AppData folder.
        return newFile(roaming, "Microsoft", "Windows", "Start Menu", "Programs", "startup");
    }


    /**
     * Das Autostart-Verzeichnis für alle Benutzer unter Windows.
     */
    protected File getSystemAutostartDirectory() {
        File programData = new File(windowsOS.getAllUsersProfile());
        return newFile(programData, "Microsoft", "Windows", "Start Menu", "Programs", "StartUp");
    }

    @Override
    public void setAutostart(boolean autostartToSet) {

        if (userCanSetAutostart()) {
            // Only the user folder is compared, because a system link has already made
            // userCanSetAutostart false. Wanting true with no user link creates one; wanting false
            // deletes all matching links.
            if (isUserAutostart() == autostartToSet) {
                LOGGER.trace("Autostart braucht nicht auf '{}' gesetzt werden, da dies bereits anliegt.", autostartToSet);
            }
            else {
                LOGGER.trace("Setze Autostart auf: {}", autostartToSet);
                if (autostartToSet) {
                    createAutostartLink(getUserAutostartDirectory());
                }
                else {
                    deleteAllMatchingWindowsAutostartLinks(getUserAutostartDirectory());
                }
            }
        }
        else {
            LOGGER.trace("Autostart kann nicht auf '{}' gesetzt werden, da der Anwender das nicht darf.", autostartToSet);
        }
    }

    /**
     * Bestimmt das Verzeichnis, in dem die EXE von NorriviaAuthenticator liegt.
     */
    private File getInstallationsVerzeichnis() throws FileNotFoundException {
        // Installationsverzeichnis laut FileHelper
        {
            // Candidates are tried in order: FileHelper's directory, the working directory,
            // LocalAppData, Program Files and Program Files (x86). The first that holds the
            // executable wins; if none does, FileNotFoundException is thrown.
            File installationDirectory = FileHelper.getInstallationDirectory();
            if (enthaeltNorriviaAuthenticatorExe(installationDirectory)) {
                return installationDirectory;
            }
        }

        // Ansatz: aktuelles Verzeichnis
        {
            File installationDirectory = new File(".");
            if (enthaeltNorriviaAuthenticatorExe(installationDirectory)) {
                return installationDirectory;
            }
        }

        // LOCALAPPDATA-Verzeichnis
        {
            String eaDirName = "NorriviaAuthenticator";
            File installationDirectory = new File(windowsOS.getLocalAppDataDirectory(), eaDirName);
            if (enthaeltNorriviaAuthenticatorExe(installationDirectory)) {
                return installationDirectory;
            }
        }

        // Administrator-Installationsverzeichnis
        {
            File installationDirectory = new File(WindowsOS.getProgramFiles().toFile(), "NorriviaAuthenticator");
            if (enthaeltNorriviaAuthenticatorExe(installationDirectory)) {
                return installationDirectory;
            }
        }

        // Administrator-Installationsverzeichnis für die x86-Version
        {
            File installationDirectory = new File(windowsOS.getProgramFilesX86(), "NorriviaAuthenticator");
            if (enthaeltNorriviaAuthenticatorExe(installationDirectory)) {
                return installationDirectory;
            }
        }

        throw new FileNotFoundException("Kein Installationsverzeichnis gefunden");
    }

    protected boolean enthaeltNorriviaAuthenticatorExe(File directory) {
        // Covers null, non-directories and unreadable directories, for which listFiles returns
        // null.
        if (directory == null || !directory.isDirectory() || directory.listFiles() == null) {
            // Kein lesbares Verzeichnis.
            return false;
        }
        // The name comparison ignores case, so "norriviaauthenticator.exe" also matches.
        return Arrays.stream(directory.listFiles())
                .anyMatch(child -> "NorriviaAuthenticator.exe".equalsIgnoreCase(child.getName()));
    }

    private File newFile(File base, String... dirNames) {
        List<String> strings = Arrays.asList(dirNames);
        // At least one name is needed, since an empty array fails at get(0). newFile(b, "x", "y")
        // yields b\x\y by recursing on the remaining names.
        File file = new File(base, strings.get(0));
        if (strings.size() == 1) {
            return file;
        }
        else {
            return newFile(file, strings.subList(1, strings.size()).toArray(new String[]{}));
        }
    }

    protected boolean isPrivateInstallation() {
        try {
            // Both paths are lower-cased, so the prefix test ignores case. An installation under
            // LocalAppData counts as private, and a missing installation as not private.
            return getInstallationsVerzeichnis().getAbsolutePath().toLowerCase()
                    .startsWith(windowsOS.getLocalAppDataDirectory().toLowerCase());
        }
        catch (FileNotFoundException e) {
            LOGGER.error("Fehler", e);
            return false;
        }
    }
}
