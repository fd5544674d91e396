/*
 * PLATZHALTER der Portal-Client-Bibliothek de.norrivia.portal und des Portals Mein NORRIVIA, die hier nicht verfügbar sind.
 * Ein schlichter Ersatz im selben Prozess, der aus seinen Eingaben rechnet:
 * - Zufallszahlen und die JSON-Anfragen, die der Browser an das Portal sendet (Schlüssel aus conf/Constants);
 * - eine Ersatz-Zertifizierungsstelle (BouncyCastle, Schlüssel beim ersten Gebrauch erzeugt), die für die übergebenen
 *   PKCS#10-Anträge X.509-Zertifikate ausstellt und als PKCS#7 certs-only (DER) antwortet (Formate: GenericSecurityDevice);
 * - Dokumente und RecipientInfos aus dem Verzeichnis der System-Property "norrivia.portal.documents";
 * - Version.txt und Installer-Download als echte Lesezugriffe auf die URL (file: oder http://localhost);
 * - Prüfung der Aktivierungsdaten, Registrierung und NORRIVIA-fit-Test nehmen an.
 */
package de.norrivia.portal;

import de.norrivia.authenticator.conf.Config;
import de.norrivia.authenticator.securityconfig.SecurityConfiguration;
import de.norrivia.portal.exceptions.PortalConnectionException;
import de.norrivia.portal.exceptions.PortalException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.cms.AuthenticatedData;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.EnvelopedData;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSAbsentContent;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Portal {

    public static final String DOCUMENTS_PROPERTY = "norrivia.portal.documents";

    private static final Logger LOGGER = LoggerFactory.getLogger(Portal.class);
    private static final X500Name CA_NAME = new X500Name("CN=NORRIVIA Ersatz-CA");
    private static KeyPair caKeyPair;
    private static X509Certificate caCertificate;

    private final Config config;

    Portal(Config config) {
        this.config = config;
    }

    public List<String> getExpectedUrls() {
        return SecurityConfiguration.getInstance().getExpectedUrls();
    }

    // ---------------------------------------------------------------- Anfragen, die der Browser sendet

    public String getRandom(URL url, RequestToken requestToken) {
        // In this stub url and requestToken are ignored and the 32 random bytes (44 Base64
        // characters) are made locally, whereas the real call asks the portal at url.
        byte[] random = new byte[32];
        new SecureRandom().nextBytes(random);
        return Base64.getEncoder().encodeToString(random);
    }

    public JSONObject getLoginRequest(String trustedRandom, String signedTrustedRandom, RequestToken requestToken,
            PortalRequestBuilder.CommonName commonName, String tokenSerialnumbers) {
        JSONObject request = PortalRequestBuilder.signedRandomRequest(trustedRandom, signedTrustedRandom, requestToken)
                .put("tokenSerialnumbers", tokenSerialnumbers);
        if (commonName != null) {
            request.put("commonName", commonName.commonName);
        }
        return request;
    }

    public JSONObject getNorriviaXmlSignatureUploadRequest(NorriviaXmlSignature signature, RequestToken requestToken) {
        return new JSONObject().put("norriviaXmlSignature", signature.json).put("requestToken", requestToken.asString());
    }

    public JSONObject getUploadContentEncryptionKeyRequest(List<ContentEncryptionKey> keys, RequestToken requestToken) {
        JSONArray array = new JSONArray();
        for (ContentEncryptionKey key : keys) {
            JSONObject entry = new JSONObject().put("documentID", key.documentID);
            if (key.key != null) {
                entry.put("contentEncryptionKey", Base64.getEncoder().encodeToString(key.key));
            }
            if (key.errorCode != null) {
                entry.put("errorCode", key.errorCode.getValue());
            }
            array.put(entry);
        }
        return new JSONObject().put("contentEncryptionKeys", array).put("requestToken", requestToken.asString());
    }

    // ---------------------------------------------------------------- Annehmende Aufrufe

    public void pruefeAktivierungsdaten(String aktivierungsId, String trustedRandom, byte[] mac, URL url, RequestToken requestToken) {
        // This stub checks and sends nothing: it accepts any input and only logs it, whereas the
        // real portal is a separate service reached at url.
        LOGGER.info("Ersatz-Portal: Aktivierungsdaten für {} angenommen", aktivierungsId);
    }

    public void registerCertificates(String aktivierungsId, byte[] authenticatedCertificates, URL url, RequestToken requestToken) {
        LOGGER.info("Ersatz-Portal: Zertifikate registriert ({} Bytes)", authenticatedCertificates.length);
    }

    public void registerCertificates_tokenBinding(String tokenBindingVerifier, List<byte[]> certificates, URL url, RequestToken requestToken) {
        LOGGER.info("Ersatz-Portal: {} Zertifikate registriert (Token-Binding)", certificates.size());
    }

    public void norriviaFitNorriviaXmlTest(byte[] signedXml, URL url, RequestToken requestToken) {
        LOGGER.info("Ersatz-Portal: NORRIVIA-fit-Testdokument angenommen ({} Bytes)", signedXml.length);
    }

    public byte[] importiereZertifikate(URL url, RequestToken requestToken) {
        throw new PortalException("506005016", "Der Import von Zertifikaten wird nicht mehr unterstützt");
    }

    // ---------------------------------------------------------------- Ersatz-Zertifizierungsstelle

    /**
     * @param csr Registrierungsdaten: CMS AuthenticatedData über die DER-SEQUENCE der PKCS#10-Anträge
     */
    public byte[] requestCertificate(String aktivierungsId, byte[] csr, URL url, RequestToken requestToken, String tokenSerialnumbers) {
        // This stub issues the certificates from its own in-process CA and ignores url,
        // requestToken and tokenSerialnumbers, whereas the real call sends the request to the
        // portal at url.
        ContentInfo contentInfo = ContentInfo.getInstance(csr);
        ASN1OctetString content = ASN1OctetString.getInstance(
                AuthenticatedData.getInstance(contentInfo.getContent()).getEncapsulatedContentInfo().getContent());
        List<PKCS10CertificationRequest> requests = new ArrayList<>();
        for (ASN1Encodable request : ASN1Sequence.getInstance(content.getOctets())) {
            requests.add(new PKCS10CertificationRequest(org.bouncycastle.asn1.pkcs.CertificationRequest.getInstance(request)));
        }
        return issue(requests);
    }

    public byte[] requestCertificate_tokenBinding(List<byte[]> csrs, URL url, RequestToken requestToken, String tokenSerialnumbers) {
        List<PKCS10CertificationRequest> requests = new ArrayList<>();
        for (byte[] csr : csrs) {
            requests.add(parse(csr));
        }
        return issue(requests);
    }

    /**
     * @param csr ein oder mehrere PEM-Anträge
     */
    public byte[] renewCertificates(byte[] csr, URL url, RequestToken requestToken) {
        List<PKCS10CertificationRequest> requests = new ArrayList<>();
        try (PEMParser parser = new PEMParser(new StringReader(new String(csr, StandardCharsets.US_ASCII)))) {
            for (Object object = parser.readObject(); object != null; object = parser.readObject()) {
                requests.add((PKCS10CertificationRequest) object);
            }
        } catch (IOException e) {
            throw new PortalException("400", "Antrag nicht lesbar: " + e.getMessage());
        }
        return issue(requests);
    }

    private static PKCS10CertificationRequest parse(byte[] der) {
        try {
            return new PKCS10CertificationRequest(der);
        } catch (IOException e) {
            throw new PortalException("400", "Antrag nicht lesbar: " + e.getMessage());
        }
    }

    /**
     * Stellt für jeden Antrag ein Zertifikat aus (Subject, Schlüssel und KeyUsage aus dem Antrag, zwei Jahre gültig).
     *
     * @return PKCS#7 certs-only (DER) mit den Zertifikaten und dem der Zertifizierungsstelle
     */
    private static synchronized byte[] issue(List<PKCS10CertificationRequest> requests) {
        if (requests.isEmpty()) {
            throw new PortalException("400", "Keine Zertifikatsanträge");
        }
        try {
            if (caKeyPair == null) {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(2048);
                caKeyPair = generator.generateKeyPair();
                caCertificate = sign(new JcaX509v3CertificateBuilder(CA_NAME, BigInteger.ONE, new Date(), years(10), CA_NAME, caKeyPair.getPublic())
                        .addExtension(Extension.basicConstraints, true, new BasicConstraints(0))
                        .addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign)));
            }
            List<X509Certificate> certificates = new ArrayList<>();
            for (PKCS10CertificationRequest request : requests) {
                X509v3CertificateBuilder builder = new X509v3CertificateBuilder(CA_NAME, new BigInteger(64, new SecureRandom()),
                        new Date(System.currentTimeMillis() - 60_000), years(2), request.getSubject(), request.getSubjectPublicKeyInfo())
                        .addExtension(Extension.basicConstraints, true, new BasicConstraints(false));
                for (Attribute attribute : request.getAttributes(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest)) {
                    KeyUsage keyUsage = KeyUsage.fromExtensions(Extensions.getInstance(attribute.getAttrValues().getObjectAt(0)));
                    if (keyUsage != null) {
                        builder.addExtension(Extension.keyUsage, true, keyUsage);
                    }
                }
                certificates.add(sign(builder));
            }
            certificates.add(caCertificate);
            CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
            generator.addCertificates(new JcaCertStore(certificates));
            return generator.generate(new CMSAbsentContent()).getEncoded();
        } catch (Exception e) {
            throw new PortalException("500", "Zertifikate konnten nicht ausgestellt werden: " + e.getMessage());
        }
    }

    private static X509Certificate sign(X509v3CertificateBuilder builder) throws Exception {
        ContentSigner signer = new JcaContentSignerBuilder("SHA256withRSA").build(caKeyPair.getPrivate());
        return new JcaX509CertificateConverter().getCertificate(builder.build(signer));
    }

    private static Date years(int years) {
        return new Date(System.currentTimeMillis() + years * 365L * 24 * 3600 * 1000);
    }

    // ---------------------------------------------------------------- Dokumente

    public List<Document> downloadDocuments(URL url, RequestToken requestToken) {
        List<Document> documents = new ArrayList<>();
        // In this stub the documents come from the directory named by the system property and url
        // is ignored, whereas the real call downloads them from the portal.
        for (File file : documentFiles()) {
            documents.add(new Document(file.getName(), read(file)));
        }
        return documents;
    }

    /**
     * @return die RecipientInfos der ".p7m"-Dateien (CMS EnvelopedData)
     */
    public List<RecipientInfos> downloadRecipientInfos(URL url, RequestToken requestToken) {
        List<RecipientInfos> result = new ArrayList<>();
        for (File file : documentFiles()) {
            if (file.getName().endsWith(".p7m")) {
                try {
                    EnvelopedData envelopedData = EnvelopedData.getInstance(ContentInfo.getInstance(read(file)).getContent());
                    result.add(new RecipientInfos(file.getName(), envelopedData.getRecipientInfos().getEncoded(),
                            envelopedData.getEncryptedContentInfo().getContentEncryptionAlgorithm().getAlgorithm().getId()));
                } catch (IOException | IllegalArgumentException e) {
                    throw new PortalException("500", "Dokument " + file.getName() + " ist keine CMS EnvelopedData");
                }
            }
        }
        return result;
    }

    private static List<File> documentFiles() {
        String directory = System.getProperty(DOCUMENTS_PROPERTY);
        File[] files = directory == null ? null : new File(directory).listFiles(File::isFile);
        if (files == null) {
            throw new PortalConnectionException("Kein Dokumentenverzeichnis (System-Property " + DOCUMENTS_PROPERTY + ")");
        }
        List<File> sorted = new ArrayList<>(List.of(files));
        sorted.sort(null);
        return sorted;
    }

    private static byte[] read(File file) {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            throw new PortalConnectionException("Dokument nicht lesbar: " + file, e);
        }
    }

    // ---------------------------------------------------------------- Updates

    public String getVersionTxt(URL url) {
        try (InputStream in = open(url).getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new PortalConnectionException("Version.txt nicht abrufbar: " + url, e);
        }
    }

    /**
     * Lädt den Installer in das Updater-Verzeichnis und meldet den Fortschritt.
     *
     * @return der Pfad der Datei, null bei einem Fehler
     */
    public String downloadNorriviaAuthenticator(URL url, DownloadInfo downloadInfo) {
        downloadInfo.setStateWithDefaultMessage(DownloadInfo.State.DOWNLOADING);
        downloadInfo.progressProperty().set(0);
        String name = new File(url.getPath()).getName();
        File target = new File(config.getUpdaterDirectory(), name.isEmpty() ? "installer" : name);
        try {
            URLConnection connection = open(url);
            long length = connection.getContentLengthLong();
            try (InputStream in = connection.getInputStream(); OutputStream out = Files.newOutputStream(target.toPath())) {
                byte[] buffer = new byte[8192];
                long done = 0;
                for (int read = in.read(buffer); read >= 0; read = in.read(buffer)) {
                    out.write(buffer, 0, read);
                    done += read;
                    if (length > 0) {
                        downloadInfo.progressProperty().set(Math.min(1.0, (double) done / length));
                    }
                }
            }
            downloadInfo.progressProperty().set(1);
            return target.getAbsolutePath();
        } catch (IOException e) {
            LOGGER.error("Download fehlgeschlagen: " + url, e);
            downloadInfo.setStateWithDefaultMessage(DownloadInfo.State.ERROR);
            return null;
        }
    }

    private static URLConnection open(URL url) throws IOException {
        URLConnection connection = url.openConnection();
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(10_000);
        return connection;
    }
}
