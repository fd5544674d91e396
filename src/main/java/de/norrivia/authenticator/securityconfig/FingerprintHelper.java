/*
 * Builds a list of URL and key fingerprint entries, wraps it with today's date into JSON, encrypts
 * it with one or more public keys and writes one file per key into a target directory. The
 * command-line option chooses where the entries come from: a manual input dialog, certificates
 * fetched live from two fixed hosts, certificate files picked in a chooser, or values parsed from
 * a source file for a test setup. A separate option decrypts a file with a private key and prints
 * the result instead. Entries are made by createFingerprintJson and collected in main.
 * buildFingerprintJson adds the date, and perform encrypts and writes the file, naming it via
 * getVersion.
 */
package de.norrivia.authenticator.securityconfig;

import de.norrivia.authenticator.utils.FileHelper;
import de.norrivia.authenticator.utils.IOUtils;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.DirectoryIteratorException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Options;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Dieses Programm dient der Erzeugung einer verschlüsselten JSON-Fingerprintdatei.
 * <h3>Testsystem</h3>
 * - Option "test" angeben, um ein Testsystem zu erzeugen
 */
public class FingerprintHelper {

    /**
     * Start directory for the certificate choosers in the interactive file mode.
     */
    private static final File userDesktop = FileHelper.getDesktop();
    /**
     * Suffix-to-label filters handed to every certificate file chooser; Map.of makes the map
     * immutable, so filters cannot be added at runtime.
     */
    public static final Map<String, String> certificateSuffixes = Map.of(
            ".cer", "X.509-Zertifikate (*.cer)",
            ".crt", "Einzelzertifikat (*.crt)",
            ".pem", "Privacy Enhanced Mail (*.pem)",
            ".der", "Distinguished Encoding Rules (*.der)"
    );

    /**
     * The options are checked in a fixed order and the first match wins, so with several options
     * given, custom beats url, file, batch, test and decrypt.
     */
    public static void main(String... args) throws Exception {
        try {
            // A failing look-and-feel switch is ignored on purpose, and Swing keeps its default
            // look.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException | UnsupportedLookAndFeelException ignored) {
        }

        final Options options = KeyConfigurationUtil.createOptions();
        CommandLine commandLine = new DefaultParser().parse(options, args);

        final File directory;
        // The target directory is chosen separately from the fingerprint source. For example,
        // batch together with custom writes custom entries into the batch directory.
        if (commandLine.hasOption("batch") || commandLine.hasOption("decrypt")) {
            directory = new File("P:\\Aktive_Projekte_NonDMS\\BLFST_NORRIVIA\\_Gemeinsame_Dokumente\\02_3_KARIBU\\02_NorriviaAuthenticator\\Fingerprints\\aktuelle Fingerprints");
        } else if (commandLine.hasOption("test")) {
            directory = new File("C:/git-repositories/norrivia-authenticator/NorriviaAuthenticatorInstaller/develop/resources");
        } else {
            directory = FileHelper.selectDirectorySwing("Verzeichnis f\u00fcr erzeugte Dateien", userDesktop, JFileChooser::showSaveDialog);
        }

        // The two lists are filled by exactly one branch below and then checked together: every
        // public key receives the same set of fragments.
        List<JSONObject> fingerprintFragments = new ArrayList<>();
        List<Path> publicKeys = new ArrayList<>();
        if (commandLine.hasOption("custom")) {
            // Fills both lists only when the dialog is confirmed; on cancel they stay empty and
            // the check below reports the missing key.
            createCustomFingerprint(fingerprintFragments, publicKeys);
        } else if (commandLine.hasOption("url")) {
            JSONObject wwwNorriviaDeFingerprint = createFingerprintFromUrl("https://www.norrivia.de", commandLine);
            JSONObject downloadNorriviaDeFingerprint = createFingerprintFromUrl("https://download.norrivia.de", commandLine);

            // Uses every entry of the shared key directory, so one encrypted file is written per
            // key found there.
            publicKeys.addAll(getPublicKeysProd());
            fingerprintFragments.add(wwwNorriviaDeFingerprint);
            fingerprintFragments.add(downloadNorriviaDeFingerprint);
        } else if (commandLine.hasOption("file")) {
            // Either chooser may yield no file; createFingerprintFromFile then returns null and
            // buildFingerprintJson later drops that entry.
            File wwwNorriviaDeCertFile = FileHelper.selectFileSwing("Zertifikat www.norrivia.de", userDesktop, null, JFileChooser::showOpenDialog, certificateSuffixes);
            File downloadNorriviaDeCertFile = FileHelper.selectFileSwing("Zertifikat download.norrivia.de", userDesktop, null, JFileChooser::showOpenDialog, certificateSuffixes);

            JSONObject wwwNorriviaDeFingerprint = createFingerprintFromFile("https://www.norrivia.de", wwwNorriviaDeCertFile);
            JSONObject downloadNorriviaDeFingerprint = createFingerprintFromFile("https://download.norrivia.de", downloadNorriviaDeCertFile);

            publicKeys.add(getPublicKeyProd().toPath());
            fingerprintFragments.add(wwwNorriviaDeFingerprint);
            fingerprintFragments.add(downloadNorriviaDeFingerprint);
        } else if (commandLine.hasOption("batch")) {
            File certificatesDirectory = new File("P:\\Aktive_Projekte_NonDMS\\BLFST_NORRIVIA\\_Gemeinsame_Dokumente\\02_3_KARIBU\\02_NorriviaAuthenticator\\Fingerprints\\aktuelle Zertifikate");
            File wwwNorriviaDeCertFile = FileHelper.selectFileSwing("Zertifikat www.norrivia.de", certificatesDirectory, null, JFileChooser::showOpenDialog, certificateSuffixes);
            File downloadNorriviaDeCertFile = FileHelper.selectFileSwing("Zertifikat download.norrivia.de", certificatesDirectory, null, JFileChooser::showOpenDialog, certificateSuffixes);

            JSONObject wwwNorriviaDeFingerprint = createFingerprintFromFile("https://www.norrivia.de", wwwNorriviaDeCertFile);
            JSONObject downloadNorriviaDeFingerprint = createFingerprintFromFile("https://download.norrivia.de", downloadNorriviaDeCertFile);

            publicKeys.addAll(getPublicKeysProd());
            fingerprintFragments.add(wwwNorriviaDeFingerprint);
            fingerprintFragments.add(downloadNorriviaDeFingerprint);

        } else if (commandLine.hasOption("test")) {
            publicKeys.add(getPublicKeyTest());
            fingerprintFragments.addAll(createCurrentTestsystemValues());
        } else if (commandLine.hasOption("decrypt")) {
            // Decrypt mode never reaches the encryption step below, because it ends the process
            // here.
            decrypt();
            System.exit(0);
        } else {
            KeyConfigurationUtil.showHelp(FingerprintHelper.class, options);
            System.exit(0);
        }

        // The public-key check comes first, so with both lists empty the key error is the one
        // shown.
        if (publicKeys.isEmpty()) {
            JOptionPane.showMessageDialog(null, "Kein PublikKey verf\u00fcgbar", "Fehler", JOptionPane.ERROR_MESSAGE);
            System.exit(1);
        } else if (fingerprintFragments.isEmpty()) {
            JOptionPane.showMessageDialog(null, "Keine Fingerprints verf\u00fcgbar", "Fehler", JOptionPane.ERROR_MESSAGE);
            System.exit(1);
        } else {
            // Each key gets its own call and thus its own file, named from that key's file name
            // through getVersion.
            for (Path publicKeyPath : publicKeys) {
                perform(
                        publicKeyPath,
                        directory,
                        fingerprintFragments.toArray(new JSONObject[0])
                );
            }

            JOptionPane.showMessageDialog(null, "Fingerprints generiert.");
        }
    }

    /**
     * Asks first for a PEM private key and then for the encrypted text file, and prints the
     * decrypted content to stdout. Cancelling either chooser exits with status -1. Any other
     * exception is rethrown unchecked, which ends main.
     */
    private static void decrypt() {
        try {
            File privateKeyFile = FileHelper.selectFileSwing(
                    "Private-Key",
                    new File("C:/git-repositories/norrivia-authenticator/NorriviaAuthenticatorInstaller/Fingerprint/Testing_Keys/"),
                    "C:/git-repositories/norrivia-authenticator/NorriviaAuthenticatorInstaller/Fingerprint/Testing_Keys/MeinNorrivia.pem",
                    JFileChooser::showOpenDialog,
                    Map.of(".pem", "Private Schl\u00fcssel (*.pem)")
            );
            if (privateKeyFile == null) {
                System.err.println("Abbruch durch Anwender.");
                System.exit(-1);
            }

            PrivateKey privateKey = EncryptHelper.getPrivateKeyFromInputStream(new FileInputStream(privateKeyFile));

            File encryptedFile = FileHelper.selectFileSwing(
                    "Verschl\u00fcsselte Datei",
                    new File("C:/git-repositories/norrivia-authenticator/NorriviaAuthenticatorInstaller/Fingerprint/Testing_Keys/"),
                    "",
                    JFileChooser::showOpenDialog,
                    Map.of(".txt", "Textdateien (*.txt)")
            );
            if (encryptedFile == null) {
                System.err.println("Abbruch durch Anwender.");
                System.exit(-1);
            }

            System.out.println("Entschl\u00fcsselt:\n" + EncryptHelper.decrypt(privateKey, encryptedFile.getAbsolutePath()));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns every directory entry without filtering by suffix and in the order the
     * DirectoryStream yields them, which is unspecified. A listing failure becomes a
     * RuntimeException.
     */
    public static List<Path> getPublicKeysProd() {
        // Pfad zum Verzeichnis
        java.nio.file.Path directoryPath = new File("P:\\Aktive_Projekte_NonDMS\\BLFST_NORRIVIA\\_Gemeinsame_Dokumente\\02_3_KARIBU\\02_NorriviaAuthenticator\\Fingerprints\\communikationKeys").toPath();

        List<java.nio.file.Path> result = new ArrayList<>();
        try (DirectoryStream<java.nio.file.Path> stream = Files.newDirectoryStream(directoryPath)) {
            for (java.nio.file.Path path : stream) {
                result.add(path);
            }
        } catch (IOException | DirectoryIteratorException ex) {
            throw new RuntimeException(ex);
        }
        return result;
    }

    /**
     * Shows a two-row form: the first text field takes the URL and the second the checksum, and
     * both are stored unchanged as one fragment. The production key is asked for only after OK, so
     * cancelling adds neither a fragment nor a key.
     */
    private static void createCustomFingerprint(List<JSONObject> fingerprintFragments, List<Path> publicKeys) throws Exception {
        JLabel vornameLabel = new JLabel("URL:");
        JTextField vornameFeld = new JTextField(50);
        JLabel nachnameLabel = new JLabel("Pr\u00fcfsumme:");
        JTextField nachnameFeld = new JTextField(50);

        // Panel für das Formular erstellen
        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(5, 5, 5, 5);
        gbc.anchor = GridBagConstraints.WEST;

        // Formularfelder hinzufügen
        gbc.gridx = 0;
        gbc.gridy = 0;
        panel.add(vornameLabel, gbc);
        gbc.gridx = 1;
        panel.add(vornameFeld, gbc);

        gbc.gridx = 0;
        gbc.gridy = 1;
        panel.add(nachnameLabel, gbc);
        gbc.gridx = 1;
        panel.add(nachnameFeld, gbc);

        // Dialog anzeigen
        int result = JOptionPane.showConfirmDialog(null, panel, "Bitte Daten eingeben",
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);

        // Prüfen, ob der Benutzer auf "OK" geklickt hat
        if (result == JOptionPane.OK_OPTION) {
            String url = vornameFeld.getText();
            String checksum = nachnameFeld.getText();

            fingerprintFragments.add(createFingerprintJson(url, checksum));
            publicKeys.add(getPublicKeyProd().toPath());
        }
    }

    /**
     * Returns the chooser's result as-is; callers convert it straight to a Path.
     */
    public static File getPublicKeyProd() {
        return FileHelper.selectFileSwing(
                "Public-Key (Prod)",
                new File("C:/git-repositories/norrivia-authenticator/NorriviaAuthenticatorInstaller/Fingerprint/Productive_Keys/"),
                "C:/git-repositories/norrivia-authenticator/NorriviaAuthenticatorInstaller/Fingerprint/Productive_Keys/MeinNorrivia.cer",
                JFileChooser::showOpenDialog,
                Map.of(".cer", "X.509-Zertifikate (*.cer)")
        );
    }

    /**
     * Unlike getPublicKeyProd, a null selection here is turned into an exception, so test mode
     * always has a key once this returns.
     */
    public static Path getPublicKeyTest() {
        File publicKeyFile = FileHelper.selectFileSwing(
                "Public-Key (Test)",
                new File("C:/git-repositories/norrivia-authenticator/NorriviaAuthenticatorInstaller/Fingerprint/Testing_Keys/"),
                "C:/git-repositories/norrivia-authenticator/NorriviaAuthenticatorInstaller/Fingerprint/Testing_Keys/MeinNorrivia.cer",
                JFileChooser::showOpenDialog,
                Map.of(".cer", "X.509-Zertifikate (*.cer)")
        );

        if (publicKeyFile == null) {
            throw new RuntimeException("Kein PublicKey ausgew\u00e4hlt");
        }

        return publicKeyFile.toPath();
    }

    /**
     * Reads a Java source file relative to the working directory and collects the string literal
     * from each whole line of the form expectedUrls.add("x"); or pinnedKeys.add("y");. The ^ and $
     * anchors together with MULTILINE require the call to stand alone on its line, so calls
     * written inline or over several lines are skipped. URLs become entries with an empty key and
     * keys become entries with an empty URL, so the two are not paired. Both lists must be
     * non-empty, or an exception is thrown.
     */
    private static List<JSONObject> createCurrentTestsystemValues() {
        try {
            File keyConfImpl = new File("build-composition-developers/src/main/java/de/norrivia/portal/securityconfig/KeyConfigurationImpl.java");

            FileInputStream fis = new FileInputStream(keyConfImpl);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            IOUtils.copy(fis, baos);
            // Decodes with the platform default charset.
            String content = baos.toString();

            List<String> expectedUrls = new ArrayList<>();
            Pattern urlPattern = Pattern.compile("^\\s*expectedUrls\\.add\\(\"(.+?)\"\\);\\s*$", Pattern.MULTILINE);
            Matcher urlMatcher = urlPattern.matcher(content);
            while (urlMatcher.find()) {
                expectedUrls.add(urlMatcher.group(1));
            }

            List<String> pinnedKeys = new ArrayList<>();
            Pattern keyPattern = Pattern.compile("^\\s*pinnedKeys\\.add\\(\"(.+?)\"\\);\\s*$", Pattern.MULTILINE);
            Matcher keyMatcher = keyPattern.matcher(content);
            while (keyMatcher.find()) {
                pinnedKeys.add(keyMatcher.group(1));
            }

            // The parsed values go to stderr so they can be checked against the source before
            // encryption.
            expectedUrls.forEach(System.err::println);
            pinnedKeys.forEach(System.err::println);

            if (expectedUrls.isEmpty()) {
                throw new RuntimeException("Es wurden keine URLs geparst.");
            }
            if (pinnedKeys.isEmpty()) {
                throw new RuntimeException("Es wurden keine Keys geparst.");
            }

            List<JSONObject> result = new ArrayList<>();
            expectedUrls.forEach(expectedUrl -> result.add(createFingerprintJson(expectedUrl, "")));
            pinnedKeys.forEach(pinnedKey -> result.add(createFingerprintJson("", pinnedKey)));
            return result;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * A null directory or key path only prints a message and returns without writing anything.
     * Otherwise the fragments are serialised with an indent of 5, encrypted with the key loaded
     * from the given path and written under a fixed prefix plus the version from getVersion. If
     * that file exists, the user must confirm overwriting it; declining skips this key only.
     */
    public static void perform(Path publicKeyPath, File directory, JSONObject... fingerprintFragments) throws Exception {
        if (directory == null) {
            System.err.println("Abbruch: Keine Zielverzeichnis ausgew\u00e4hlt.");
            return;
        }
        if (publicKeyPath == null) {
            System.err.println("Kein PublicKey zum Verschl\u00fcsseln der Fingerprint-Datei angegeben.\nAbbruch.");
            return;
        }

        // The date is always today's date, taken when this method runs.
        JSONObject jsonFragment = buildFingerprintJson(LocalDate.now(), fingerprintFragments);

        String jsonString = jsonFragment.toString(5);
        System.out.println("Plain:\n" + jsonString);

        // JSON mit dem Public-Key verschlüsseln und in die Zieldatei schreiben
        PublicKey publicKey = EncryptFingerprints.getPublicKeyFromPath(publicKeyPath);
        // Encodes the JSON text with the platform default charset before encryption.
        byte[] encryptedJson = EncryptFingerprints.encrypt(publicKey, jsonString.getBytes());

        // Two keys whose names both fall back to the POM version produce the same file name, so
        // the second one triggers the overwrite prompt.
        String fingerprintFilename = "NorriviaAuthenticator_" + FingerprintHelper.getVersion(publicKeyPath);

        File encryptedFingerprintFile = new File(directory, fingerprintFilename);
        if (encryptedFingerprintFile.exists() && !FileHelper.userConfirmsOverwriteSwing(null, encryptedFingerprintFile)) {
            System.err.println("Abbruch: Die Datei existiert bereits und soll nicht \u00fcberschrieben werden: " + encryptedFingerprintFile.getAbsolutePath());
            return;
        }

        Files.write(Paths.get(encryptedFingerprintFile.toURI()), encryptedJson);
        System.out.println("gespeichert: " + encryptedFingerprintFile.getAbsolutePath());
    }

    /**
     * Produces an object with a "fingerprints" array and a "date" string, formatted as two-digit
     * day, two-digit month and four-digit year separated by dots. Null fragments are filtered out,
     * so an empty or all-null input gives an empty array rather than an error.
     */
    public static JSONObject buildFingerprintJson(LocalDate localDate, JSONObject... fingerprintFragments) {
        JSONObject jsonFragment = new JSONObject();
        JSONArray fingerprints = new JSONArray();
        Stream.of(fingerprintFragments).filter(Objects::nonNull).forEach(fingerprints::put);
        jsonFragment.put("fingerprints", fingerprints);
        jsonFragment.put("date", DateTimeFormatter.ofPattern("dd.MM.yyyy").format(localDate));
        return jsonFragment;
    }

    /**
     * Takes the text between the first underscore and the last dot of the key's file name and
     * turns its underscores into dots. For example, key_24_3_1.cer gives 24_3_1, then 24.3.1,
     * which matches two digits followed by two groups of one or two digits and is returned.
     * Without an underscore the whole base name is tested. The name must contain a dot after that
     * point, or substring throws. Any non-matching name falls back to the POM version.
     */
    public static synchronized String getVersion(final Path publicKeyPath) {
        final String fileName = publicKeyPath.getFileName().toString();
        final String suffixPart = fileName.substring(fileName.indexOf("_") + 1, fileName.lastIndexOf(".")).replace("_", ".");

        if (suffixPart.matches("\\d{2}\\.\\d{1,2}\\.\\d{1,2}")) {
            return suffixPart;
        } else {
            return getVersionFromPom();
        }
    }

    /**
     * Reads a POM relative to the working directory. With DOTALL the lazy pattern returns the
     * first <version> element that follows the first occurrence of "project" and then "parent"
     * anywhere in the text. A missing file or no match ends in a RuntimeException.
     */
    public static synchronized String getVersionFromPom() {
        InputStream is = null;
        try {
            File pom = new File("./norrivia-authenticator-common/pom.xml");
            String pomContent = Files.readString(pom.toPath());
            String regex = ".*?project.*?parent.*?<version>(.*?)</version>.*?";
            Matcher matcher = Pattern.compile(regex, Pattern.DOTALL | Pattern.MULTILINE).matcher(pomContent);

            if (matcher.find()) {
                return matcher.group(1);
            } else {
                throw new RuntimeException("Die Versionsnummer konnte nicht gefunden werden.");
            }
        } catch (Exception e) {
            throw new RuntimeException("Fehler beim Auslesen der Programmversion: ", e);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    throw new RuntimeException("Could not close InputStream to resources", e);
                }
            }
        }
    }

    /**
     * The fetch receives the whole command line, so options that control the connection are passed
     * on there.
     */
    private static JSONObject createFingerprintFromUrl(String url, CommandLine commandLine) {
        Certificate certificate = KeyConfigurationUtil.getCertificateFromUrl(url, commandLine);
        return createFingerprint(url, certificate);
    }

    /**
     * A null file yields a null fragment instead of an error, so a cancelled chooser leaves a gap
     * that buildFingerprintJson removes.
     */
    public static JSONObject createFingerprintFromFile(String url, File file) {
        if (file == null) {
            return null;
        }

        try (FileInputStream fileInputStream = new FileInputStream(file)) {
            Certificate certificate = KeyConfigurationUtil.getCertificateFromInputStream(fileInputStream);
            return createFingerprint(url, certificate);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * dumpInfo runs first and throws for non-X.509 certificates, so no fragment is created for
     * them. The stored key is the Checksum of the certificate's public key, not of the certificate
     * itself.
     */
    private static JSONObject createFingerprint(String url, Certificate certificate) {
        dumpInfo(url, certificate);

        final String key = Checksum.fromKey(certificate.getPublicKey()).toString();
        return createFingerprintJson(url, key);
    }

    /**
     * Writes certificate details to stderr, including the value an entry in the pinned-key list
     * would need, so the operator can compare it with the configuration.
     */
    private static void dumpInfo(String url, Certificate certificate) {
        if ("X.509".equals(certificate.getType())) {
            System.err.println("URL: " + url);
            X509Certificate x509Certificate = (X509Certificate) certificate;
            System.err.println("Class: " + x509Certificate.getClass().getCanonicalName());
            System.err.println("SigAlgName: " + x509Certificate.getSigAlgName());
            System.err.println("SigAlgOID: " + x509Certificate.getSigAlgOID());
            System.err.println("SerialNumber: " + x509Certificate.getSerialNumber());
            System.err.println("Hash: " + KeyConfigurationUtil.calculateCertificateHashString(x509Certificate));
            System.err.println("PinnedKeys-Eintrag sollte sein: " + Checksum.fromKey(certificate.getPublicKey()));
            System.err.println();
        } else {
            throw new RuntimeException("Das Zertifikat hat den falschen Typ");
        }
    }

    /**
     * Both values are stored as given, including empty strings, which the test mode uses for the
     * half of an entry it does not have.
     */
    public static JSONObject createFingerprintJson(String url, String key) {
        JSONObject fingerprint = new JSONObject();
        fingerprint.put("url", url);
        fingerprint.put("key", key);
        return fingerprint;
    }
}
