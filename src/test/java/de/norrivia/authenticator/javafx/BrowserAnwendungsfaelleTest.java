/*
 * Runs the browser use cases end to end against the started program. Each test sends an HTTP
 * request asynchronously to the local server, operates the matching screen through Oberflaeche,
 * then waits for the response and checks either the JSON in the page's hidden json field or the
 * status and Location header of a redirect. The tests share one temporary folder, a documents
 * folder made known through a system property, and the global config's token selection. A method
 * run after each test clears the documents folder and resets the token to the registered
 * softtoken.
 */
package de.norrivia.authenticator.javafx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.norrivia.authenticator.TestUmgebung;
import de.norrivia.authenticator.conf.BaseConfiguration;
import de.norrivia.authenticator.conf.Config;
import de.norrivia.authenticator.javafx.controllers.BeantrageZertifikateScreen;
import de.norrivia.authenticator.javafx.controllers.EntschluesseleDokumenteScreen;
import de.norrivia.authenticator.javafx.controllers.LadeAufgabeScreen;
import de.norrivia.authenticator.javafx.controllers.LoginScreen;
import de.norrivia.authenticator.javafx.controllers.NorriviaFitScreen;
import de.norrivia.authenticator.javafx.controllers.RegistriereZertifikateScreen;
import de.norrivia.authenticator.javafx.controllers.RenewCertificatesScreen;
import de.norrivia.authenticator.javafx.controllers.SignNorriviaXmlController;
import de.norrivia.authenticator.javafx.controllers.VerknuepfeHandelndePersonScreen;
import de.norrivia.authenticator.helper.TestHelper;
import de.norrivia.authenticator.util.ThreadHelper;
import de.norrivia.client.shared.Constants;
import de.norrivia.client.shared.GenericSecurityDevice;
import de.norrivia.portal.Portal;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.Base64;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;


import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Die Browser-Anwendungsfälle gegen das laufende Programm: Aufruf über den lokalen Server, PIN-Eingabe im Bildschirm des
 * Anwendungsfalls, Antwort an den Browser. Token: ein registriertes Softtoken (für Signaturkarten-Fälle die
 * Signaturkarten-Simulation auf derselben Datei), Portal: der Platzhalter aus stubs/.
 */
public class BrowserAnwendungsfaelleTest {

    /**
     * Every call passes this as redirectURL; expected Location headers are built from it, with
     * error codes added as the authenticatorErrorCode query parameter.
     */
    private static final String REDIRECT = "http://localhost:8080/eportal/x";
    private static final String PARAMETER = NorriviaAuthenticatorTest.PARAMETER + "&redirectURL=" + REDIRECT;

    /**
     * One temporary folder for the whole class, holding the documents folder, the registered
     * softtoken file and files created by single tests.
     */
    @ClassRule
    public static TemporaryFolder ordner = new TemporaryFolder();

    private static File dokumente;

    @BeforeClass
    public static void programmStarten() throws Exception {
        // The documents property is set before the program is started and before the softtoken is
        // registered under neu.p12 in the folder's root.
        dokumente = ordner.newFolder("dokumente");
        System.setProperty(Portal.DOCUMENTS_PROPERTY, dokumente.getAbsolutePath());
        TestUmgebung.registrierterSoftToken(new File(ordner.getRoot(), "neu.p12"));
        NorriviaAuthenticatorTest.starten(BaseConfiguration.getConfig(), 24852);
    }

    @After
    public void aufraeumen() throws Exception {
        // Empties the documents folder so that files from one test do not reach the use case of
        // the next.
        for (File datei : dokumente.listFiles()) {
            datei.delete();
        }
        Config config = BaseConfiguration.getConfig();
        // Signature card tests switch the token name; clearing the cached token makes the next
        // getCurrentToken use SOFTPSE again.
        config.set(Config.Property.token_name, "SOFTPSE");
        config.clearCachedToken();
    }

    // ---------------------------------------------------------------- Hilfen

    private static CompletableFuture<HttpResponse<String>> aufruf(String pfad) {
        // Redirects are never followed, so tests can read 302 and 303 codes and the Location
        // header directly. The request is sent asynchronously so the test can operate the screen
        // while the request is pending.
        return HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NEVER).build()
                .sendAsync(HttpRequest.newBuilder(URI.create(NorriviaAuthenticatorTest.basis() + pfad)).build(), HttpResponse.BodyHandlers.ofString());
    }

    private static JSONObject json(HttpResponse<String> antwort) {
        // The response body is the failure message, so a wrong status shows what the server
        // returned.
        assertEquals(antwort.body(), 200, antwort.statusCode());
        // The page is parsed as HTML, and the value of the first input named json becomes the JSON
        // object.
        return new JSONObject(Jsoup.parse(antwort.body()).selectFirst("input[name=json]").val());
    }

    private static HttpResponse<String> ergebnis(CompletableFuture<HttpResponse<String>> aufruf) throws Exception {
        // Waits at most 120 seconds; a timeout ends the test with an exception.
        return aufruf.get(120, TimeUnit.SECONDS);
    }

    /** Ruft den Pfad auf, gibt im Bildschirm des Anwendungsfalls die PIN ein und bestätigt mit dem Knopf. */
    private static HttpResponse<String> mitPin(String pfad, Class<?> bildschirm, String knopf) throws Exception {
        CompletableFuture<HttpResponse<String>> aufruf = aufruf(pfad + "?" + PARAMETER);
        Oberflaeche.bildschirm(bildschirm, "norriviaPasswordField");
        Oberflaeche.eingeben("norriviaPasswordField", TestUmgebung.PIN);
        Oberflaeche.klicken(knopf);
        return ergebnis(aufruf);
    }

    private static X509Certificate verschluesselungszertifikat() throws Exception {
        // The current token's encryption certificate, read with the test PIN; used both to encrypt
        // test documents and as the expected certificate.
        return BaseConfiguration.getConfig().getCurrentToken().getEncryptionX509Certificate(TestUmgebung.PIN);
    }

    private static void verschluesseltesDokument(String name, byte[] inhalt) throws Exception {
        // Encrypts the content for that certificate with RSA_LEGACY_ENC_ALGORITHM and writes it
        // into the documents folder under the given name.
        Files.write(new File(dokumente, name).toPath(), GenericSecurityDevice.encrypt(inhalt,
                new X509Certificate[] {verschluesselungszertifikat()}, Constants.RSA_LEGACY_ENC_ALGORITHM));
    }

    /** Prüft die Login-Antwort: die Signatur der Zufallszahl passt zum Zertifikat des Tokens. */
    private static void pruefeLogin(JSONObject login) throws Exception {
        // signedTrustedRandom is decoded as CMS data, and its signed content must equal the
        // decoded trustedRandom bytes.
        CMSSignedData signatur = new CMSSignedData(Base64.getDecoder().decode(login.getString("signedTrustedRandom")));
        assertArrayEquals(Base64.getDecoder().decode(login.getString("trustedRandom")), (byte[]) signatur.getSignedContent().getContent());
        // Only the first signer is checked: its certificate is found by signer ID among the
        // embedded certificates, must verify the signature, and must have the subject CN equal to
        // the activation ID.
        SignerInformation signer = signatur.getSignerInfos().getSigners().iterator().next();
        X509CertificateHolder zertifikat = (X509CertificateHolder) signatur.getCertificates().getMatches(signer.getSID()).iterator().next();
        assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(zertifikat)));
        assertEquals("CN=" + TestUmgebung.AKTIVIERUNGS_ID, zertifikat.getSubject().toString());
    }

    private static void signaturkartenSimulation() {
        Config config = BaseConfiguration.getConfig();
        // The cached token is cleared so that the next token lookup uses the simulation name; the
        // method run after each test switches back.
        config.set(Config.Property.token_name, "SIGNATURKARTE_SIMULATION");
        config.clearCachedToken();
    }

    // ---------------------------------------------------------------- Anwendungsfälle

    @Test
    public void login() throws Exception {
        HttpResponse<String> antwort = mitPin("Login", LoginScreen.class, "submitPinButton");

        pruefeLogin(json(antwort));
    }

    @Test
    public void falschePinZeigtFehlerUndAbbruchMeldetFehlercode() throws Exception {
        // Waits up to 30 seconds for the current LoginScreen's status label to show the wrong-PIN
        // text before cancelling.
        CompletableFuture<HttpResponse<String>> aufruf = aufruf("Login?" + PARAMETER);
        Oberflaeche.bildschirm(LoginScreen.class, "norriviaPasswordField");
        Oberflaeche.eingeben("norriviaPasswordField", "999999");
        Oberflaeche.klicken("submitPinButton");
        ThreadHelper.waitFor(() -> ThreadHelper.platformAwait(
                () -> ((LoginScreen) MainApp.getMainContainer().getCurrentScreen()).getStatusLabel().getVisibleText().contains("PIN ist falsch")),
                Duration.ofSeconds(30));
        Oberflaeche.klicken("cancelButton");

        // After cancelling, the pending call ends with a 302 whose Location carries the error
        // code.
        HttpResponse<String> antwort = ergebnis(aufruf);
        assertEquals(302, antwort.statusCode());
        assertEquals(REDIRECT + "?authenticatorErrorCode=506005013", antwort.headers().firstValue("Location").orElse(""));
    }

    @Test
    public void aufrufeOhneBildschirm() throws Exception {
        // These calls get an answer without any screen: Logout and MainScreen redirect plainly,
        // while the two identity-card paths and an unknown path redirect with different error
        // codes.
        assertEquals(REDIRECT, ergebnis(aufruf("Logout?" + PARAMETER)).headers().firstValue("Location").orElse(""));
        assertEquals(REDIRECT, ergebnis(aufruf("MainScreen?" + PARAMETER)).headers().firstValue("Location").orElse(""));
        assertEquals(REDIRECT + "?authenticatorErrorCode=506005015",
                ergebnis(aufruf("BeantrageZertifikatePersonalausweis?" + PARAMETER)).headers().firstValue("Location").orElse(""));
        assertEquals(REDIRECT + "?authenticatorErrorCode=506005016",
                ergebnis(aufruf("ImportiereZertifikatePersonalausweis?" + PARAMETER)).headers().firstValue("Location").orElse(""));
        assertEquals(REDIRECT + "?authenticatorErrorCode=506005019",
                ergebnis(aufruf("Unbekannt?" + PARAMETER)).headers().firstValue("Location").orElse(""));
        // Without PARAMETER, only minVersion, requestToken and redirectURL are sent, and the
        // server answers 400.
        assertEquals(400, ergebnis(aufruf("Login?minVersion=1.0&requestToken=t&redirectURL=" + REDIRECT)).statusCode());
        // redirectURL, die zu keinem erlaubten Portal gehört
        assertEquals(500, ergebnis(aufruf("Login?" + NorriviaAuthenticatorTest.PARAMETER + "&redirectURL=https://portal.example/x")).statusCode());

        // A synchronous GET with the PIN as query parameter returns the encryption certificate's
        // bytes. Here CertificateFactory is the JDK's java.security.cert class, used to parse them
        // for comparison with the token's certificate.
        HttpResponse<byte[]> zertifikat = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                URI.create(NorriviaAuthenticatorTest.basis() + "Zertifikate/Verschluesselung?pin=" + TestUmgebung.PIN)).build(), HttpResponse.BodyHandlers.ofByteArray());
        assertEquals(verschluesselungszertifikat(), CertificateFactory.getInstance("X.509")
                .generateCertificate(new java.io.ByteArrayInputStream(zertifikat.body())));
    }

    @Test
    public void signiereNorriviaXml() throws Exception {
        // Exactly one XML document lies in the documents folder; the signature must use rsa-sha256
        // and carry a certificate whose subject matches the encryption certificate's subject.
        Files.writeString(new File(dokumente, "erklaerung.xml").toPath(),
                "<Norrivia><DatenTeil><Nutzdaten>Steuer</Nutzdaten></DatenTeil></Norrivia>");
        HttpResponse<String> antwort = mitPin("SigniereNorriviaXml", SignNorriviaXmlController.class, "submitPinButton");

        JSONObject signatur = json(antwort).getJSONObject("norriviaXmlSignature");
        assertEquals("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", signatur.getString("signatureMethodAlgorithm"));
        assertEquals(verschluesselungszertifikat().getSubjectX500Principal(), ((X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new java.io.ByteArrayInputStream(Base64.getDecoder().decode(signatur.getString("x509Certificate")))))
                .getSubjectX500Principal());
    }

    @Test
    public void signiereNorriviaXmlMitZweiDokumentenFragtDasTokenNicht() throws Exception {
        // With two documents, the screen reports the unsupported count in its status label, and
        // cancelling ends the call with 302.
        for (String name : new String[] {"a.xml", "b.xml"}) {
            Files.writeString(new File(dokumente, name).toPath(), "<Norrivia><DatenTeil>" + name + "</DatenTeil></Norrivia>");
        }
        CompletableFuture<HttpResponse<String>> aufruf = aufruf("SigniereNorriviaXml?" + PARAMETER);
        Oberflaeche.bildschirm(SignNorriviaXmlController.class, "norriviaPasswordField");
        Oberflaeche.eingeben("norriviaPasswordField", TestUmgebung.PIN);
        Oberflaeche.klicken("submitPinButton");
        ThreadHelper.waitFor(() -> ThreadHelper.platformAwait(() -> ((SignNorriviaXmlController) MainApp.getMainContainer().getCurrentScreen())
                .getStatusLabel().getVisibleText().contains("Unsupported number of documents: 2")), Duration.ofSeconds(30));
        Oberflaeche.klicken("cancelButton");
        assertEquals(302, ergebnis(aufruf).statusCode());
    }

    @Test
    public void entschluesseleDokumenteUndSpeichereImGewaehltenOrdner() throws Exception {
        verschluesseltesDokument("bescheid.txt.p7m", "Bescheid".getBytes(StandardCharsets.UTF_8));
        File zielordner = ordner.newFolder("ziel");
        // The screen's static directoryChooser is replaced by a supplier of the target folder, so
        // no chooser dialog opens; the finally block restores it even when an assertion fails.
        TestHelper.injectObject(EntschluesseleDokumenteScreen.class, null, "directoryChooser", (Supplier<File>) () -> zielordner);
        try {
            HttpResponse<String> antwort = mitPin("EntschluesseleDokumente", EntschluesseleDokumenteScreen.class, "saveButton");

            assertEquals(302, antwort.statusCode());
            // The decrypted file is named after the document without its .p7m ending:
            // bescheid.txt.p7m becomes bescheid.txt.
            assertEquals("Bescheid", Files.readString(new File(zielordner, "bescheid.txt").toPath()));
        } finally {
            TestHelper.restoreRestorables();
        }
    }

    @Test
    public void ladeAufgabe() throws Exception {
        verschluesseltesDokument("aufgabe.p7m", new byte[] {1, 2, 3});
        HttpResponse<String> antwort = mitPin("LadeAufgabe", LadeAufgabeScreen.class, "submitPinButton");

        // Only the first key entry is checked: its documentID is the file name, and the decoded
        // key is 32 bytes long.
        JSONObject schluessel = json(antwort).getJSONArray("contentEncryptionKeys").getJSONObject(0);
        assertEquals("aufgabe.p7m", schluessel.getString("documentID"));
        assertEquals(32, Base64.getDecoder().decode(schluessel.getString("contentEncryptionKey")).length);
    }

    @Test
    public void verlaengereZertifikate() throws Exception {
        X509Certificate vorher = verschluesselungszertifikat();
        HttpResponse<String> antwort = mitPin("VerlaengereZertifikate", RenewCertificatesScreen.class, "submitPinButton");

        pruefeLogin(json(antwort));
        // Renewal must return a valid login answer and leave the token with a different encryption
        // certificate than before.
        assertTrue(!vorher.equals(verschluesselungszertifikat()));
    }

    /** Ruft BeantrageZertifikate auf, gibt Aktivierungsdaten und PIN ein und beantragt. */
    private static CompletableFuture<HttpResponse<String>> beantrageZertifikate() throws Exception {
        // Returns the pending call without waiting, so callers can answer the dialogs that follow
        // before reading the result.
        CompletableFuture<HttpResponse<String>> aufruf = aufruf("BeantrageZertifikate?" + PARAMETER);
        Oberflaeche.bildschirm(BeantrageZertifikateScreen.class, "activationId");
        Oberflaeche.eingeben("activationId", TestUmgebung.AKTIVIERUNGS_ID);
        Oberflaeche.eingeben("activationCode", TestUmgebung.AKTIVIERUNGS_CODE);
        Oberflaeche.eingeben("pinPasswordField", TestUmgebung.PIN);
        Oberflaeche.eingeben("pinConfirmationPasswordField", TestUmgebung.PIN);
        Oberflaeche.klicken("submitPinButton");
        return aufruf;
    }

    @Test
    public void beantrageZertifikateUeberschreibtNachRueckfrage() throws Exception {
        X509Certificate vorher = verschluesselungszertifikat();
        CompletableFuture<HttpResponse<String>> aufruf = beantrageZertifikate();
        // The token registered before the tests already has certificates, so the overwrite
        // question appears before the PUK dialog, where the check box must be ticked before OK.
        Oberflaeche.imDialogKlicken("Zertifikate überschreiben?", "ueberschreibenButton");
        Oberflaeche.imDialogKlicken("Ihre PUK", "kenntnisCheckBox", "pukOkButton");

        pruefeLogin(json(ergebnis(aufruf)));
        assertTrue(!vorher.equals(verschluesselungszertifikat()));
    }

    @Test
    public void beantrageZertifikateOhneRueckfrageWennDasSofttokenNochKeineZertifikateHat() throws Exception {
        Config config = BaseConfiguration.getConfig();
        File bisher = config.getP12File();
        // newFile creates an empty file, so the token has no certificates, and only the PUK dialog
        // is expected; the finally block restores the previous file and clears the cached token.
        config.setP12File(ordner.newFile("leer.p12"));
        config.clearCachedToken();
        try {
            CompletableFuture<HttpResponse<String>> aufruf = beantrageZertifikate();
            Oberflaeche.imDialogKlicken("Ihre PUK", "kenntnisCheckBox", "pukOkButton");

            pruefeLogin(json(ergebnis(aufruf)));
        } finally {
            config.setP12File(bisher);
            config.clearCachedToken();
        }
    }

    @Test
    public void verknuepfeHandelndePerson() throws Exception {
        HttpResponse<String> antwort = mitPin("VerknuepfeHandelndePerson", VerknuepfeHandelndePersonScreen.class, "submitPinButton");

        JSONObject anfrage = json(antwort);
        // Only the presence of both fields is checked; their signature is not verified.
        assertTrue(anfrage.has("trustedRandom") && anfrage.has("signedTrustedRandom"));
    }

    @Test
    public void registriereZertifikateDerSignaturkarte() throws Exception {
        // Registering for the signature card simulation asks for activation data and a single PIN
        // field, without a confirmation field.
        signaturkartenSimulation();
        CompletableFuture<HttpResponse<String>> aufruf = aufruf("RegistriereZertifikate?" + PARAMETER);
        Oberflaeche.bildschirm(RegistriereZertifikateScreen.class, "activationId");
        Oberflaeche.eingeben("activationId", TestUmgebung.AKTIVIERUNGS_ID);
        Oberflaeche.eingeben("activationCode", TestUmgebung.AKTIVIERUNGS_CODE);
        Oberflaeche.eingeben("norriviaPasswordField", TestUmgebung.PIN);
        Oberflaeche.klicken("submitPinButton");

        pruefeLogin(json(ergebnis(aufruf)));
    }

    @Test
    public void norriviaFitMitSignaturkarte() throws Exception {
        signaturkartenSimulation();
        HttpResponse<String> antwort = mitPin("NorriviaFit", NorriviaFitScreen.class, "submitPinButton");

        // NorriviaFit answers with 303, not 302, and redirects to the plain redirect URL without
        // an error code.
        assertEquals(303, antwort.statusCode());
        assertEquals(REDIRECT, antwort.headers().firstValue("Location").orElse(""));
    }
}
