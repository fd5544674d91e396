package de.norrivia.authenticator.utils;

import de.norrivia.authenticator.conf.Constants;
import de.norrivia.authenticator.conf.ProjectDirectoryException;

import java.io.File;
import java.util.function.Function;

/**
 * Prüft die Verzeichnisstruktur des Norrivia-Authenticators
 *
 */
public class InitialisationHelper {

    private final boolean DIRECTORY_TYPE = true;
    private final boolean FILE_TYPE = false;

    /**
     * Default func, die ein File aus String generiert. -> Mockbar
     */
    protected Function<String, File> fileStrategy = File::new;

    /**
     * Prüft den Projektordner "USER_DATA_DIR" und die darin benötigten Unterordner und Dateien.
     * Wenn vorhandene Einträge den falschen Typ haben (Datei statt Verzeichnis oder umgekehrt)
     * oder schreibgeschützt sind, wird eine {@link ProjectDirectoryException} geworfen,
     * die dann dem User dargestellt werden kann.
     */
    public void checkProjectFolder() throws ProjectDirectoryException {

        // The checks run in this order. The first failing entry throws, and later entries are not
        // checked.
        checkFile(fileStrategy.apply(Constants.USER_DATA_DIR), DIRECTORY_TYPE);
        checkFile(fileStrategy.apply(Constants.USER_DATA_DIR + "/Logs"), DIRECTORY_TYPE);
        checkFile(fileStrategy.apply(Constants.USER_DATA_DIR + "/docs"), DIRECTORY_TYPE);
        checkFile(fileStrategy.apply(Constants.USER_DATA_DIR + "/docs/encrypted"), DIRECTORY_TYPE);
        checkFile(fileStrategy.apply(Constants.USER_DATA_DIR + "/docs/decrypted"), DIRECTORY_TYPE);
        checkFile(fileStrategy.apply(Constants.USER_DATA_DIR + "/updater"), DIRECTORY_TYPE);

        checkFile(fileStrategy.apply(Constants.USER_DATA_DIR + "/app.properties"), FILE_TYPE);
        checkFile(fileStrategy.apply(Constants.USER_DATA_DIR + "/norrivia-authenticator.log"), FILE_TYPE);

    }

    /**
     * Wrapper Methode in die wir Files geben.
     *
     * @param file          File/Ordner, wo geschaut werden soll.
     * @param expectedState Erwarteter Zustand (Datei/Verzeichnis)
     * @throws ProjectDirectoryException wenn mit dem File was nicht stimmt.
     */
    protected void checkFile(File file, final boolean expectedState) throws ProjectDirectoryException {
        // Missing entries pass without error; nothing is created here.
        if (file.exists()) {
            // expectedState true means directory and false means file, compared directly with
            // isDirectory.
            if (file.isDirectory() == expectedState) {
                if (!file.canWrite()) {
                    throw new ProjectDirectoryException(file.getAbsolutePath()
                            + " existiert, ist aber schreibgeschützt.");
                }
            } else {
                // If a directory was expected but a file was found, "k" + "ein" reads "kein
                // Verzeichnis". If a file was expected, the message reads "ein Verzeichnis".
                throw new ProjectDirectoryException(
                        file.getAbsolutePath()
                                + " existiert, ist aber "
                                + (expectedState ? "k" : "")
                                + "ein Verzeichnis."
                );
            }
        }
    }

}
