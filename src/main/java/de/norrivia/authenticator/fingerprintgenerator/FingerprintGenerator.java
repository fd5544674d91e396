package de.norrivia.authenticator.fingerprintgenerator;

import de.norrivia.authenticator.securityconfig.Checksum;
import de.norrivia.authenticator.securityconfig.FingerprintHelper;
import de.norrivia.authenticator.securityconfig.KeyConfigurationUtil;
import de.norrivia.authenticator.utils.FileHelper;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.DirectoryIteratorException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import org.json.JSONObject;

/**
 * Main-Klasse zum erstellen & Ueberpruefen von Fingerprints ueber eine gui
 */

public class FingerprintGenerator {
    
    /**
     * The order matters: executeChoice maps button index 0, 1 and 2 to compare, generate and exit.
     */
    private static final String[] BUTTON_LABELS = new String[]{"Fingerprint vergleichen",
        "Fingerprint-Dateien generieren",
        "Beenden"};
    /**
     * Filled on first use by getRunningJarDirectory and never reset.
     */
    private static File runningJarDirectoryCache;
    
    /**
     * Initialisiert den FingerprintGenerator, indem die Ansicht auf das Betriebssystem angepasst wird
     * und eine Schleife gestartet wird, die den Benutzer immer wieder zur Auswahl fuehrt bis das Programm beendet wird.
     */
    public static void main(String[] args) {
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException | UnsupportedLookAndFeelException ignored) {
            // Fehlschlag beim Setzen des Look and Feels ignorieren
        }

        // Repeats until the dialog is closed without a choice. The exit button ends the JVM inside
        // executeChoice.
        while (true) {
            int choice = showButtonMenu();
            if (choice == JOptionPane.CLOSED_OPTION) {
                break;
            }

            boolean exitRequested = executeChoice(choice);
            if (exitRequested) {
                break;
            }
        }
    }
    
    /**
     * Zeigt ein Dialogfeld mit den vorhandenen Optionen an und gibt den Index des gewaehlten Buttons zurueck.
     * 
     * @return Index des gedrueckten Buttons
     */
    private static int showButtonMenu() {
        return JOptionPane.showOptionDialog(
            null,
            "Bitte Funktion ausw\u00e4hlen:",
            "Funktionsauswahl",
            JOptionPane.DEFAULT_OPTION,
            JOptionPane.QUESTION_MESSAGE,
            null,
            BUTTON_LABELS,
            BUTTON_LABELS[0]
        );
    }
    
    /**
     * Fuehrt die Aktion aus, die der Benutzer gewaehlt hat.
     * 
     * @param idx Index der gewaehlten Aktion
     * @return true, wenn das Programm beendet werden soll
     */
    private static boolean executeChoice(int idx) {
        switch (idx) {
            case 0:
                compareFingerprint();
                break;
            case 1:
                generateFingerprints();
                break;
            case 2:
                System.exit(0);
                break;
            default:
                break;
        }
        // Always false: the exit option never returns here, because System.exit ends the process.
        return false; // Schleife weitermachen lassen
    }
    
    /**
     * Oeffnet einen Dateiwaehldialog, liest das Zertifikat und zeigt einen Dialog mit dem Vergleich.
     */
    private static void compareFingerprint() {
        // Cancelling the chooser returns null and leads back to the menu.
        File certFile = FileHelper.selectFileSwing(
            "Zertifikat ausw\u00e4hlen",
            getRelativeDirectory("Zertifikate"),
            null,
            JFileChooser::showOpenDialog,
            FingerprintHelper.certificateSuffixes
        );
        if (certFile == null) {
            return;
        }
        
        try (FileInputStream fileInputStream = new FileInputStream(certFile)) {
            X509Certificate certificate = (X509Certificate) KeyConfigurationUtil.getCertificateFromInputStream(fileInputStream);
            // The fingerprint is taken from the certificate's public key only, not from the whole
            // certificate.
            String fingerprint = Checksum.fromKey(certificate.getPublicKey()).toString();
            // The dialog is queued on the Swing event thread. Read errors are shown in the stack
            // trace dialog instead of ending the menu loop.
            SwingUtilities.invokeLater(() -> FingerprintComparisonDialog.showDialog(null, certFile, fingerprint, certificate));
        } catch (Exception e) {
            showStackTraceDialog(null, "Fehler", e);
        }
    }
    
    /**
     * Gibt den Stacktrace als String zurueck.
     */
    private static String getStackTrace(Throwable t) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        t.printStackTrace(pw);
        // Flush before reading, so nothing stays buffered in the PrintWriter.
        pw.flush();
        return sw.toString();
    }
    
    /**
     * Zeigt ein Modal-Dialog mit dem Stacktrace und einer Kopier-Schaltflaeche.
     * 
     * @param parent  Eltern-Dialog
     * @param title   Titel des Dialogs
     * @param th      Throwable, dessen Stacktrace angezeigt wird
     */
    public static void showStackTraceDialog(Dialog parent, String title, Throwable th) {
        String trace = getStackTrace(th);
        
        // Stacktrace-Textfeld
        JTextArea ta = new JTextArea(trace, 20, 80);
        ta.setEditable(false);
        // Caret at 0 keeps the view at the top of the trace, where the exception message is.
        ta.setCaretPosition(0);
        ta.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
        JScrollPane scroll = new JScrollPane(ta, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
            ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        scroll.setBorder(BorderFactory.createEmptyBorder());
        
        // Kopieren-Button
        JButton copyBtn = new JButton("In die Zwischenablage kopieren");
        copyBtn.addActionListener(e -> {
            StringSelection sel = new StringSelection(trace);
            Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
            // Null owner: no notification is needed when the clipboard content is replaced later.
            cb.setContents(sel, null);
        });
        
        // Button-Panel
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttonPanel.add(copyBtn);
        // An anonymous subclass, so that "this" in the listener is the button itself, whose window
        // is then disposed.
        buttonPanel.add(new JButton("OK") {{
            addActionListener(e -> SwingUtilities.getWindowAncestor(this).dispose());
        }});
        
        // Panel, das den Inhalt des Dialogs darstellt
        JPanel content = new JPanel(new BorderLayout(5, 5));
        content.add(new JLabel("Ein Fehler ist aufgetreten:"), BorderLayout.NORTH);
        content.add(scroll, BorderLayout.CENTER);
        content.add(buttonPanel, BorderLayout.SOUTH);
        content.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
        
        // Dialog
        JDialog dlg = new JDialog(parent, title, true);
        dlg.setContentPane(content);
        dlg.pack();
        dlg.setLocationRelativeTo(parent);
        dlg.setVisible(true);
    }
    
    /**
     * Erstellt Fingerprint-Dateien aus den bereitgestellten Zertifikaten und PublicKeys.
     * Es erfolgt die Auswahl der Zertifikate und des Ausgabeverzeichnisses.
     */
    public static void generateFingerprints() {
        // Cancelling any of the three choosers, or the key directory chooser, aborts without
        // writing anything.
        File wwwNorriviaDeCertFile = FileHelper.selectFileSwing(
            "Zertifikat www.norrivia.de",
            getRelativeDirectory("Zertifikate"),
            null,
            JFileChooser::showOpenDialog,
            FingerprintHelper.certificateSuffixes
        );
        if (wwwNorriviaDeCertFile == null) {
            return;
        }

        File downloadNorriviaDeCertFile = FileHelper.selectFileSwing(
            "Zertifikat download.norrivia.de",
            getRelativeDirectory("Zertifikate"),
            null,
            JFileChooser::showOpenDialog,
            FingerprintHelper.certificateSuffixes
        );
        if (downloadNorriviaDeCertFile == null) {
            return;
        }

        File generatedFingerprintsDirectory = FileHelper.selectDirectorySwing("Verzeichnis f\u00fcr die zu erzeugenden Fingerprint-Dateien", getRelativeDirectory("Fingerprints"), JFileChooser::showSaveDialog);
        if (generatedFingerprintsDirectory == null) {
            return;
        }
        
        // Null means the chooser was cancelled; an empty list means the directory holds no
        // entries. Only the latter is reported.
        List<Path> publicKeys = getPublicKeys(getRelativeDirectory("PublicKeys"));
        if (publicKeys == null) {
            return;
        }
        if (publicKeys.isEmpty()) {
            JOptionPane.showMessageDialog(null, "Keine PublicKeys zur Verschl\u00fcsselung verf\u00fcgbar.", "Abbruch", JOptionPane.ERROR_MESSAGE);
            return;
        }
        
        JSONObject wwwNorriviaDeFingerprint = FingerprintHelper.createFingerprintFromFile("https://www.norrivia.de", wwwNorriviaDeCertFile);
        JSONObject downloadNorriviaDeFingerprint = FingerprintHelper.createFingerprintFromFile("https://download.norrivia.de", downloadNorriviaDeCertFile);

        // Both fragments go to every public key in this order, www first.
        List<JSONObject> fingerprintFragments = new ArrayList<>();
        fingerprintFragments.add(wwwNorriviaDeFingerprint);
        fingerprintFragments.add(downloadNorriviaDeFingerprint);

        // A failure for one key is shown and the loop moves on. The final message appears even if
        // some keys failed.
        for (Path publicKeyPath : publicKeys) {
            try {
                FingerprintHelper.perform(publicKeyPath, generatedFingerprintsDirectory, fingerprintFragments.toArray(new JSONObject[0]));
            } catch (Exception e) {
                showStackTraceDialog(null, "Fehler bei " + publicKeyPath.getFileName(), e);
            }
        }
                
        JOptionPane.showMessageDialog(null, "Fingerprints generiert.");
    }
    
    /**
     * Hilfsmethode, um ein relatives Verzeichnis ausgehend vom aktuellen JAR-Pfad zu ermitteln.
     * 
     * @param fileName relativer Pfad zum gewuenschten Verzeichnis
     * @return File-Objekt mit dem entsprechenden Pfad
     */
    private static File getRelativeDirectory(String fileName) {
        return new File(getRunningJarDirectory(), fileName);
    }
    
    /**
     * Liest die PublicKeys aus einem ausgewaehlten Verzeichnis und gibt deren Pfade als Liste zurueck.
     * 
     * @param initialDirectory Startverzeichnis des Dateiauswahldialogs
     * @return Liste mit Pfaden der ausgewaehlten PublicKeys, oder null bei Abbruch
     */
    private static List<Path> getPublicKeys(File initialDirectory) {
        // Every directory entry is taken without filtering, including subdirectories, in the order
        // the stream returns them.
        File directory = FileHelper.selectDirectorySwing("Verzeichnis der EA-PublicKeys", initialDirectory, JFileChooser::showOpenDialog);
        if (directory == null) {
            return null;
        }
        Path directoryPath = directory.toPath();
        List<Path> result = new ArrayList<>();
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(directoryPath)) {
            for (Path path : stream) {
                result.add(path);
            }
        } catch (IOException | DirectoryIteratorException ex) {
            // Read errors become unchecked and propagate out of generateFingerprints uncaught.
            throw new RuntimeException(ex);
        }
        return result;
    }
    
    /**
     * Bestimmt das Verzeichnis, in dem die laufende JAR-Datei liegt. Das Ergebnis wird gecacht.
     * 
     * @return Verzeichnis der laufenden JAR
     * @throws IllegalStateException falls der Pfad nicht ermittelt werden kann
     */
    private static File getRunningJarDirectory() {
        if (runningJarDirectoryCache == null) {
            try {
                URL location = FingerprintGenerator.class
                        .getProtectionDomain()
                        .getCodeSource()
                        .getLocation();
                // Converting through the URI decodes escaped characters such as %20 in the path.
                Path path = Paths.get(location.toURI());
                // When run from a classes directory, the location is that directory. From a JAR it
                // is the JAR file, so its parent is used.
                if (Files.isDirectory(path)) {
                    runningJarDirectoryCache = path.toFile();
                } else {
                    Path parent = path.getParent();
                    if (parent == null) {
                        throw new IllegalStateException("Kein \u00fcbergeordnetes Verzeichnis gefunden f\u00fcr: " + path);
                    }
                    runningJarDirectoryCache = parent.toFile();
                }
            } catch (URISyntaxException e) {
                throw new IllegalStateException("Ung\u00fcltige URI f\u00fcr CodeSource", e);
            }
        }
        return runningJarDirectoryCache;
    }
}
