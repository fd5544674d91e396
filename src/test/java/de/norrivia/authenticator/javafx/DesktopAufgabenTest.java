/*
 * Drives the running program through its window as a user would and then checks effects outside
 * the UI: the configuration read back from disk, a decryption with the new PIN, and the state of
 * the update download. All tests share one program instance, which programmStarten starts once.
 * Each test first returns to the main window via zeige and then steers elements by fx:id through
 * Oberflaeche. Oberflaeche waits until an element is enabled before it clicks.
 */
package de.norrivia.authenticator.javafx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.norrivia.authenticator.TestUmgebung;
import de.norrivia.authenticator.conf.BaseConfiguration;
import de.norrivia.authenticator.conf.Config;
import de.norrivia.authenticator.javafx.controllers.AbstractScreen;
import de.norrivia.authenticator.javafx.controllers.ChangePinScreen;
import de.norrivia.authenticator.javafx.controllers.ConfigScreen;
import de.norrivia.authenticator.javafx.ui.StatusLabel;
import de.norrivia.authenticator.updater.ChecksumMatcher;
import de.norrivia.authenticator.util.ThreadHelper;
import de.norrivia.client.shared.Constants;
import de.norrivia.client.shared.GenericSecurityDevice;
import de.norrivia.portal.DownloadInfo;

import java.io.File;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.time.Duration;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Aufgaben, die ein Benutzer im Fenster des laufenden Programms startet: Einstellungen, PIN ändern, Update-Prüfung.
 */
public class DesktopAufgabenTest {

    /**
     * Class-level, so the token file created in programmStarten lives as long as the program
     * started there; the update test also creates its installer and Version.txt in this folder.
     */
    @ClassRule
    public static TemporaryFolder ordner = new TemporaryFolder();

    @BeforeClass
    public static void programmStarten() throws Exception {
        // The token must be registered before the program starts so the PIN test finds a current
        // token. Port 24853 differs from 24851 and 24854, which the other test classes use.
        TestUmgebung.registrierterSoftToken(new File(ordner.getRoot(), "neu.p12"));
        NorriviaAuthenticatorTest.starten(BaseConfiguration.getConfig(), 24853);
    }

    /**
     * Opens a screen from a known state. On the FX thread it clears the screen stack down to the
     * main screen and hands the current screen to aufruf. It then blocks until the current screen
     * is an instance of bildschirm and the element bereitesElement is enabled.
     */
    private static void zeige(Class<?> bildschirm, String bereitesElement, java.util.function.Consumer<AbstractScreen> aufruf) throws Exception {
        ThreadHelper.platformAwait(() -> {
            // Ausgangspunkt ist das Hauptfenster, etwa nach der Meldung einer Update-Prüfung
            MainApp.getMainContainer().clearScreenStackExceptMainScreen();
            // The lambda returns null only because platformAwait expects a value.
            aufruf.accept(MainApp.getMainContainer().getCurrentScreen());
            return null;
        });
        Oberflaeche.bildschirm(bildschirm, bereitesElement);
    }

    /**
     * Polls for up to 30 seconds, reading the StatusLabel on the FX thread each time, until its
     * message text contains text. A null message counts as not yet shown. String.valueOf turns a
     * null text into "null" instead of throwing.
     */
    private static void warteAufText(String id, String text) throws Exception {
        ThreadHelper.waitFor(() -> ThreadHelper.platformAwait(() -> {
            StatusLabel statusLabel = (StatusLabel) Oberflaeche.element(id);
            return statusLabel.getMessage() != null && String.valueOf(statusLabel.getMessage().getText()).contains(text);
        }),
                Duration.ofSeconds(30));
    }

    /**
     * An invalid proxy address must first yield a validation message from the test button. The
     * test then sets a manual proxy with credentials, turns on debug logging and closes the
     * screen. A freshly loaded configuration must return the manual type, the address, debug
     * logging and the password, looked up by host, port, any realm and the Basic scheme.
     */
    @Test
    public void einstellungenWerdenBeimSchliessenGespeichertUndNeuGelesen() throws Exception {
        // The screen argument is ignored; showConfig is called on the main container directly.
        zeige(ConfigScreen.class, "proxyManuell", screen -> MainApp.getMainContainer().showConfig());
        Oberflaeche.klicken("proxyManuell");
        Oberflaeche.eingeben("proxyURL", "kein Proxy");
        Oberflaeche.klicken("proxyTestButton");
        warteAufText("proxyOutput", "Proxy-Adresse ist ungültig");

        Oberflaeche.eingeben("proxyURL", "http://proxy.example:3128");
        Oberflaeche.klicken("proxyAuthenticationCheckBox");
        Oberflaeche.eingeben("proxyUsername", "anna");
        Oberflaeche.eingeben("proxyPassword", "geheim");
        // Clicking toggles the checkbox, so the assertion for "true" below relies on debug logging
        // starting out off.
        Oberflaeche.klicken("debugLoggingCheckbox");
        Oberflaeche.klicken("schliessenButton");

        Config gelesen = Config.loadConfiguration();
        assertEquals("MANUAL", gelesen.get(Config.Property.http_proxy_type));
        assertEquals("http://proxy.example:3128", gelesen.get(Config.Property.http_proxy));
        assertEquals("true", gelesen.get(Config.Property.debug_logging));
        assertEquals("geheim", gelesen.getCredentialsProvider(new HttpHost("proxy.example", 3128))
                .getCredentials(new AuthScope("proxy.example", 3128, AuthScope.ANY_REALM, "Basic")).getPassword());
    }

    /**
     * The data is encrypted for the current token's encryption certificate before the change. At
     * the end, decrypting it with the new PIN must return the same two bytes, which shows the keys
     * survive the PIN change.
     */
    @Test
    public void pinAendernPrueftAltePinUndRegeln() throws Exception {
        X509Certificate zertifikat = BaseConfiguration.getConfig().getCurrentToken().getEncryptionX509Certificate(TestUmgebung.PIN);
        byte[] verschluesselt = GenericSecurityDevice.encrypt(new byte[] {4, 2}, new X509Certificate[] {zertifikat},
                Constants.RSA_LEGACY_ENC_ALGORITHM);
        zeige(ChangePinScreen.class, "norriviaPasswordField", AbstractScreen::goToChangePinScreen);

        // Regel: neue PIN und Wiederholung stimmen nicht überein
        Oberflaeche.eingeben("norriviaPasswordField", TestUmgebung.PIN);
        Oberflaeche.eingeben("newNorriviaPasswordField", "654321");
        // The confirmation differs from the new PIN only in its last digit.
        Oberflaeche.eingeben("newPINConfirmation", "654329");
        // The one-second sleep gives validation time to run, since the disabled state is checked
        // once and not polled.
        ThreadHelper.sleep(1000);
        assertTrue(ThreadHelper.platformAwait(() -> Oberflaeche.element("submitPinButton").isDisabled()));

        // falsche bisherige PIN
        Oberflaeche.eingeben("norriviaPasswordField", "111111");
        // The confirmation now matches, so the button can be pressed and the wrong current PIN
        // must be reported.
        Oberflaeche.eingeben("newPINConfirmation", "654321");
        Oberflaeche.klicken("submitPinButton");
        warteAufText("statusLabel", "PIN ist falsch");

        // Only the current PIN is corrected; the new PIN and its confirmation keep their values
        // from before.
        Oberflaeche.eingeben("norriviaPasswordField", TestUmgebung.PIN);
        Oberflaeche.klicken("submitPinButton");
        warteAufText("statusLabel", "erfolgreich geändert");
        assertArrayEquals(new byte[] {4, 2}, BaseConfiguration.getConfig().getCurrentToken().decrypt(verschluesselt, "654321".toCharArray()));
    }

    /**
     * Points update_url at a local Version.txt and runs the update check several times, rewriting
     * the file before each run. An equal-or-older version must give NONE. A newer version with a
     * bad checksum must give ERROR. The real checksum must complete the download, and a much
     * higher version must become the target.
     */
    @Test
    public void updatePruefungGegenLokaleVersionTxt() throws Exception {
        File installer = ordner.newFile("NorriviaAuthenticator_unix_54_1_0_x64.sh");
        Files.writeString(installer.toPath(), "#!/bin/sh\necho Installation\n");
        File versionTxt = ordner.newFile("Version.txt");
        Config config = BaseConfiguration.getConfig();
        config.set(Config.Property.update_url, versionTxt.toURI().toString());
        config.set(Config.Property.do_auto_updates, "true");
        // DownloadInfo is fetched once, and each check is expected to update this same object.
        DownloadInfo downloadInfo = MainApp.getAutoUpdaterThread().getDownloadInfo();

        // Version 54.0.0 must count as no update, so the state stays NONE with the matching
        // message.
        schreibeVersionTxt(versionTxt, "54.0.0", installer, "0");
        MainApp.getAutoUpdaterThread().checkForUpdatesAndDownloadAndInstall();
        assertEquals(DownloadInfo.State.NONE, downloadInfo.getState());
        assertEquals("Kein Update vorhanden", downloadInfo.messageProperty().get().getText());

        // The version is newer but the checksum is wrong, so the check must end in ERROR with the
        // invalid-installer title.
        schreibeVersionTxt(versionTxt, "54.1.0", installer, "0000");
        MainApp.getAutoUpdaterThread().checkForUpdatesAndDownloadAndInstall();
        assertEquals(DownloadInfo.State.ERROR, downloadInfo.getState());
        assertEquals("Ungültige Installationsdatei", downloadInfo.messageProperty().get().getTitle());

        // With the installer's real checksum, the download completes and 54.1.0 is recorded as the
        // target. The file at the installer path must have exactly the bytes of the source.
        schreibeVersionTxt(versionTxt, "54.1.0", installer, new ChecksumMatcher().calcChecksumString(installer));
        MainApp.getAutoUpdaterThread().checkForUpdatesAndDownloadAndInstall();
        assertEquals(DownloadInfo.State.DOWNLOAD_COMPLETE, downloadInfo.getState());
        assertEquals("54.1.0", config.getUpdateZielversion());
        assertArrayEquals(Files.readAllBytes(installer.toPath()), Files.readAllBytes(new File(config.getUpdateInstallerPath()).toPath()));

        // die Teile einer Version werden als Zahlen verglichen
        schreibeVersionTxt(versionTxt, "100.0.0", installer, new ChecksumMatcher().calcChecksumString(installer));
        // Compared as text, "100" would sort before "54" because '1' < '5'; only a numeric
        // comparison of the parts makes 100.0.0 newer than 54.1.0.
        MainApp.getAutoUpdaterThread().checkForUpdatesAndDownloadAndInstall();
        assertEquals("100.0.0", config.getUpdateZielversion());
    }

    /**
     * Writes Version.txt as JSON with one os entry for linux64, 64-bit, whose url is the
     * installer's file URI and whose checksum is pruefsumme. Files.writeString truncates, so each
     * call replaces the previous content completely.
     */
    private static void schreibeVersionTxt(File versionTxt, String version, File installer, String pruefsumme) throws Exception {
        JSONObject linux = new JSONObject().put("osName", "linux64").put("bitness", 64)
                .put("url", installer.toURI().toString()).put("checksum", pruefsumme);
        Files.writeString(versionTxt.toPath(), new JSONObject().put("version", version).put("versionsbeschreibung", "Minor-Update")
                .put("securityupdate", false).put("os", new JSONArray().put(linux)).toString());
    }
}
