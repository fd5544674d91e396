/*
 * ERSATZ der externen Bibliothek de.norrivia.client.shared (Sicherheitsgeräte), die hier nicht verfügbar ist.
 * Gemeinsame Grundlage aller Geräte-Ersatzteile: die Schlüssel und Zertifikate liegen in genau einer PKCS#12-Datei,
 * deren Passwort die PIN ist. Die Arbeit erledigen das JDK und BouncyCastle.
 *
 * Formate (Vertrag mit dem Portal-Ersatz de.norrivia.portal):
 * - Registrierungsdaten: DER einer CMS AuthenticatedData (Passwort = Aktivierungs-Code, Salz = Aktivierungs-ID), deren Inhalt
 *   die DER-SEQUENCE der PKCS#10-Anträge ist (Signaturkarte: ihrer vorhandenen Zertifikate); ohne Aktivierungsdaten die
 *   SEQUENCE selbst.
 * - Verlängerung: PEM-Anträge ("CERTIFICATE REQUEST"); Antwort der Zertifizierungsstelle: PKCS#7 certs-only (DER).
 * - Token-Binding: Der Hash des Verifiers (mit dem übergebenen Algorithmus) steht als Attribut mit der OID dieses Algorithmus
 *   in den Anträgen bzw. als signiertes Attribut in der PKCS#7-Signatur.
 * - Rollen: Schlüssel "sig-…" (digitalSignature, nonRepudiation) und "enc-…" (keyEncipherment, dataEncipherment).
 */
package de.norrivia.client.shared;

import de.norrivia.client.shared.exceptions.InvalidDeviceException;
import de.norrivia.client.shared.exceptions.MassenentschluesselungException;
import de.norrivia.client.shared.exceptions.PinIncorrectException;
import de.norrivia.client.shared.exceptions.RecipientNotFoundException;
import de.norrivia.client.shared.exceptions.SecurityDeviceException;
import de.norrivia.client.shared.exceptions.UnsupportedOperationException;
import de.norrivia.client.shared.exceptions.WrongParameterException;
import de.norrivia.client.shared.exceptions.XMLDecodingException;

import iaik.asn1.CodingException;
import iaik.asn1.structures.AlgorithmID;
import iaik.cms.CMSException;
import iaik.pkcs.pkcs10.CertificateRequest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidParameterSpecException;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.security.auth.x500.X500Principal;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.EnvelopedData;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.KeyTransRecipientInfo;
import org.bouncycastle.asn1.cms.RecipientInfo;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.ExtensionsGenerator;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSAuthenticatedDataGenerator;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceCMSMacCalculatorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientId;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.cms.jcajce.JcePasswordRecipientInfoGenerator;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaAlgorithmParametersConverter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public abstract class GenericSecurityDevice implements SecurityDevice {

    protected static final String SIGNATURE = "sig";
    protected static final String ENCRYPTION = "enc";
    /** Zertifikate der zuletzt mit PIN geöffneten Datei, für Abfragen ohne PIN (die Zertifikate im PKCS#12 sind verschlüsselt). */
    private static final Map<String, List<X509Certificate>> CERTIFICATE_CACHE = new ConcurrentHashMap<>();

    static {
        if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    protected File p12File;
    private boolean emptyOnNextRegistration;

    private record KeyEntry(String alias, PrivateKey key, X509Certificate[] chain) {
        X509Certificate cert() {
            return chain[0];
        }
    }

    // ---------------------------------------------------------------- statische Helfer

    /**
     * MAC über die Daten: CMS AuthenticatedData mit Passwort-Empfänger (PBKDF2), Passwort = Aktivierungs-Code,
     * Salz = Aktivierungs-ID.
     */
    public static byte[] generateCMSAuthenticatedData(byte[] data, String activationCode, String activationId)
            throws NoSuchAlgorithmException, InvalidAlgorithmParameterException, InvalidParameterSpecException, CodingException, CMSException {
        try {
            CMSAuthenticatedDataGenerator generator = new CMSAuthenticatedDataGenerator();
            generator.addRecipientInfoGenerator(new JcePasswordRecipientInfoGenerator(CMSAlgorithm.AES256_CBC, activationCode.toCharArray())
                    .setSaltAndIterationCount(activationId.getBytes(StandardCharsets.UTF_8), 10000));
            return generator.generate(new CMSProcessableByteArray(data),
                    new JceCMSMacCalculatorBuilder(PKCSObjectIdentifiers.id_hmacWithSHA256, 256).build()).getEncoded();
        } catch (org.bouncycastle.cms.CMSException e) {
            throw new CMSException(e.getMessage(), e);
        } catch (IOException e) {
            throw new CodingException(e.getMessage(), e);
        }
    }

    /**
     * Verschlüsselt für die Empfänger (CMS EnvelopedData, AES-256); Schlüsseltransport RSA PKCS#1 v1.5 oder RSAES-OAEP.
     */
    public static byte[] encrypt(byte[] plain, X509Certificate[] recipients, AlgorithmID keyTransportAlgorithm) throws GeneralSecurityException {
        try {
            CMSEnvelopedDataGenerator generator = new CMSEnvelopedDataGenerator();
            for (X509Certificate recipient : recipients) {
                if (AlgorithmID.rsaesOAEP.getAlgorithm().getID().equals(keyTransportAlgorithm.getAlgorithm().getID())) {
                    AlgorithmIdentifier oaep = new JcaAlgorithmParametersConverter()
                            .getAlgorithmIdentifier(PKCSObjectIdentifiers.id_RSAES_OAEP, javax.crypto.spec.OAEPParameterSpec.DEFAULT);
                    generator.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(recipient, oaep));
                } else {
                    generator.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(recipient));
                }
            }
            return generator.generate(new CMSProcessableByteArray(plain),
                    new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES256_CBC).build()).getEncoded();
        } catch (org.bouncycastle.cms.CMSException | IOException e) {
            throw new GeneralSecurityException(e.getMessage(), e);
        }
    }

    // ---------------------------------------------------------------- Gerät

    /** Bindet das Gerät an seine Datei. */
    protected void bind(File file) {
        this.p12File = file;
    }

    /**
     * @return die PIN für eine Operation (1 = Signatur, 2 = Entschlüsselung); ein Gerät mit PIN-Pad fragt sie selbst ab
     */
    protected String pin(String pin, int operation) {
        return pin;
    }

    /** @return false für Geräte mit vorhandenen Zertifikaten (Signaturkarte), die bei der Registrierung keine Schlüssel erzeugen */
    protected boolean generatesKeys() {
        return true;
    }

    @Override
    public void release() throws SecurityDeviceException {
        emptyOnNextRegistration = false;
    }

    @Override
    public boolean resetToken() {
        emptyOnNextRegistration = generatesKeys();
        return true;
    }

    @Override
    public int needsPinDialog() {
        return 3;
    }

    @Override
    public int getPinStatus() throws SecurityDeviceException {
        return Constants.PinState.statusNone.getValue();
    }

    @Override
    public int getSoPinStatus() throws SecurityDeviceException {
        return Constants.PinState.statusNone.getValue();
    }

    @Override
    public int getSecurityDeviceInfo(Map<String, String> infos) throws SecurityDeviceException {
        return 0;
    }

    @Override
    public long getMaxKeySize() {
        return 4096;
    }

    @Override
    public String getFingerPrint(byte[] asn1Chain) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(asn1Chain));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- Registrierung

    @Override
    public RegistrationInfo registerNorriviaMemberActivationId2(String activationCode, String activationId, String pin, String commonName,
            String accountId, RegistrationStepListener registrationStepListener) throws SecurityDeviceException, IOException {
        return register(pin(pin, 1), commonName, registrationStepListener, null, null, activationCode, activationId);
    }

    @Override
    public RegistrationInfo registerNorriviaMemberActivationId2(String activationCode, String activationId, String pin, String commonName,
            String accountId) throws SecurityDeviceException, IOException {
        return registerNorriviaMemberActivationId2(activationCode, activationId, pin, commonName, accountId, null);
    }

    @Override
    public byte[] registerNorriviaMemberActivationId(String activationCode, String activationId, String pin, String commonName,
            String accountId) throws SecurityDeviceException, IOException, UnsupportedOperationException {
        return registerNorriviaMemberActivationId2(activationCode, activationId, pin, commonName, accountId).getRegistrationData();
    }

    @Override
    public RegistrationInfo registerNorriviaMemberTokenBinding(byte[] tokenBindingVerifier, AlgorithmID algorithmID, String pin,
            RegistrationStepListener registrationStepListener) throws SecurityDeviceException, IOException {
        return register(pin(pin, 1), null, registrationStepListener, tokenBindingVerifier, algorithmID, null, null);
    }

    @Override
    public RegistrationInfo registerNorriviaMemberTokenBinding(byte[] tokenBindingVerifier, AlgorithmID algorithmID, String pin)
            throws SecurityDeviceException, IOException {
        return registerNorriviaMemberTokenBinding(tokenBindingVerifier, algorithmID, pin, null);
    }

    @Override
    public RegistrationInfo registerNorriviaMember2(String pin, RegistrationStepListener registrationStepListener) throws SecurityDeviceException {
        return register(pin(pin, 1), null, registrationStepListener, null, null, null, null);
    }

    @Override
    public RegistrationInfo registerNorriviaMember2(String pin) throws SecurityDeviceException {
        return registerNorriviaMember2(pin, null);
    }

    @Override
    public byte[] registerNorriviaMember(String pin) throws SecurityDeviceException {
        return registerNorriviaMember2(pin).getRegistrationData();
    }

    @Override
    public byte[] authenticateCertificates(String activationCode, String pin) throws SecurityDeviceException {
        return authenticate(existingCertificates(load(pin(pin, 1))), activationCode, activationCode);
    }

    private RegistrationInfo register(String pin, String commonName, RegistrationStepListener listener, byte[] tokenBindingVerifier,
            AlgorithmID algorithmID, String activationCode, String activationId) throws SecurityDeviceException {
        List<CertificateRequest> requests = new ArrayList<>();
        ASN1EncodableVector content;
        if (generatesKeys()) {
            KeyStore keyStore = emptyOnNextRegistration || !p12File.exists() ? emptyKeyStore() : load(pin);
            content = new ASN1EncodableVector();
            for (org.bouncycastle.pkcs.PKCS10CertificationRequest request
                    : newKeysAndRequests(keyStore, pin, commonName, listener, tokenBindingVerifier, algorithmID)) {
                requests.add(new CertificateRequest(request));
                content.add(request.toASN1Structure());
            }
            store(keyStore, pin);
            emptyOnNextRegistration = false;
        } else {
            content = existingCertificates(load(pin));
        }
        return new RegistrationInfo(authenticate(content, activationCode, activationId), requests, null);
    }

    private static byte[] authenticate(ASN1EncodableVector content, String activationCode, String activationId) throws SecurityDeviceException {
        try {
            byte[] der = new DERSequence(content).getEncoded();
            return activationCode == null ? der : generateCMSAuthenticatedData(der, activationCode, activationId);
        } catch (IOException | GeneralSecurityException | CodingException | CMSException e) {
            throw new SecurityDeviceException("Registrierungsdaten konnten nicht erzeugt werden", e);
        }
    }

    private ASN1EncodableVector existingCertificates(KeyStore keyStore) throws SecurityDeviceException {
        ASN1EncodableVector certificates = new ASN1EncodableVector();
        for (KeyEntry entry : entries(keyStore, null)) {
            certificates.add(encoded(entry.cert()));
        }
        if (certificates.size() == 0) {
            throw new InvalidDeviceException("find certificate failed");
        }
        return certificates;
    }

    private List<org.bouncycastle.pkcs.PKCS10CertificationRequest> newKeysAndRequests(KeyStore keyStore, String pin, String commonName,
            RegistrationStepListener listener, byte[] tokenBindingVerifier, AlgorithmID algorithmID) throws SecurityDeviceException {
        try {
            X500Name subject = new X500Name("CN=" + (commonName == null || commonName.isBlank() ? "NORRIVIA" : commonName));
            String suffix = "-" + System.currentTimeMillis();
            step(listener, RegistrationStepListener.RegistrationStep.GENKEYPAIR_DIGITAL_SIGNATURE);
            KeyPair signature = newKeyPair();
            step(listener, RegistrationStepListener.RegistrationStep.GENKEYPAIR_KEY_ENCRYPTION);
            KeyPair encryption = newKeyPair();
            step(listener, RegistrationStepListener.RegistrationStep.GENERATE_PKCS10_REQUESTS);

            List<org.bouncycastle.pkcs.PKCS10CertificationRequest> requests = new ArrayList<>();
            for (Object[] role : new Object[][] {{SIGNATURE, signature, KeyUsage.digitalSignature | KeyUsage.nonRepudiation},
                    {ENCRYPTION, encryption, KeyUsage.keyEncipherment | KeyUsage.dataEncipherment}}) {
                KeyPair keyPair = (KeyPair) role[1];
                KeyUsage keyUsage = new KeyUsage((Integer) role[2]);
                keyStore.setKeyEntry(role[0] + suffix, keyPair.getPrivate(), pin.toCharArray(),
                        new Certificate[] {selfSigned(subject, keyPair, keyUsage)});

                ExtensionsGenerator extensions = new ExtensionsGenerator();
                extensions.addExtension(Extension.keyUsage, true, keyUsage);
                PKCS10CertificationRequestBuilder builder = new JcaPKCS10CertificationRequestBuilder(subject, keyPair.getPublic())
                        .addAttribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, extensions.generate());
                if (tokenBindingVerifier != null) {
                    builder.addAttribute(new ASN1ObjectIdentifier(algorithmID.getAlgorithm().getID()),
                            new DEROctetString(MessageDigest.getInstance(algorithmID.getJcaName()).digest(tokenBindingVerifier)));
                }
                requests.add(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())));
            }
            return requests;
        } catch (GeneralSecurityException | IOException | OperatorCreationException e) {
            throw new SecurityDeviceException("Schlüssel oder Anträge konnten nicht erzeugt werden", e);
        }
    }

    private static void step(RegistrationStepListener listener, RegistrationStepListener.RegistrationStep step) {
        if (listener != null) {
            listener.onStep(step);
        }
    }

    private static KeyPair newKeyPair() throws NoSuchAlgorithmException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    /** Platzhalter-Zertifikat, bis die Zertifizierungsstelle antwortet (ein Schlüsseleintrag braucht eine Kette). */
    private static X509Certificate selfSigned(X500Name subject, KeyPair keyPair, KeyUsage keyUsage)
            throws IOException, OperatorCreationException, GeneralSecurityException {
        Date now = new Date();
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(subject, BigInteger.valueOf(now.getTime()), now,
                new Date(now.getTime() + 365L * 24 * 3600 * 1000), subject, keyPair.getPublic());
        builder.addExtension(Extension.keyUsage, true, keyUsage);
        return new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())));
    }

    @Override
    public byte[] generateCertRequests(String pin) throws SecurityDeviceException {
        KeyStore keyStore = load(pin(pin, 1));
        StringWriter pem = new StringWriter();
        for (org.bouncycastle.pkcs.PKCS10CertificationRequest request : newKeysAndRequests(keyStore, pin, commonName(keyStore), null, null, null)) {
            try {
                pem.append("-----BEGIN CERTIFICATE REQUEST-----\n")
                        .append(java.util.Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(request.getEncoded()))
                        .append("\n-----END CERTIFICATE REQUEST-----\n");
            } catch (IOException e) {
                throw new SecurityDeviceException("Antrag nicht kodierbar", e);
            }
        }
        store(keyStore, pin);
        return pem.toString().getBytes(StandardCharsets.US_ASCII);
    }

    private String commonName(KeyStore keyStore) throws SecurityDeviceException {
        X509Certificate cert = newestIssued(entries(keyStore, null).stream().map(KeyEntry::cert).toList(), true);
        String dn = cert == null ? "" : cert.getSubjectX500Principal().getName(X500Principal.RFC2253);
        for (String part : dn.split(",")) {
            if (part.startsWith("CN=")) {
                return part.substring(3);
            }
        }
        return null;
    }

    @Override
    public void importReply(byte[] pkcs7Reply, String pin) throws SecurityDeviceException, IOException {
        KeyStore keyStore = load(pin(pin, 1));
        try {
            List<X509Certificate> reply = new ArrayList<>();
            for (Certificate certificate : CertificateFactory.getInstance("X.509").generateCertificates(new ByteArrayInputStream(pkcs7Reply))) {
                reply.add((X509Certificate) certificate);
            }
            List<X509Certificate> authorities = reply.stream().filter(c -> c.getBasicConstraints() >= 0).toList();
            boolean imported = false;
            for (KeyEntry entry : entries(keyStore, pin)) {
                for (X509Certificate certificate : reply) {
                    if (certificate.getBasicConstraints() < 0 && certificate.getPublicKey().equals(entry.cert().getPublicKey())) {
                        List<Certificate> chain = new ArrayList<>(List.of(certificate));
                        chain.addAll(authorities);
                        keyStore.setKeyEntry(entry.alias(), entry.key(), pin.toCharArray(), chain.toArray(new Certificate[0]));
                        imported = true;
                    }
                }
            }
            if (!imported) {
                throw new InvalidDeviceException("find certificate failed");
            }
        } catch (GeneralSecurityException e) {
            throw new SecurityDeviceException("Antwort der Zertifizierungsstelle nicht lesbar", e);
        }
        store(keyStore, pin);
    }

    // ---------------------------------------------------------------- Zertifikate

    @Override
    public byte[] getSignCert(String pin) throws SecurityDeviceException {
        return certificate(pin, true);
    }

    @Override
    public byte[] getEncrCert(String pin) throws SecurityDeviceException {
        return certificate(pin, false);
    }

    /**
     * @return DER des neuesten von einer Zertifizierungsstelle ausgestellten Zertifikats der Rolle, sonst null
     */
    private byte[] certificate(String pin, boolean signature) throws SecurityDeviceException {
        List<X509Certificate> certificates = pin == null ? CERTIFICATE_CACHE.get(p12File.getAbsolutePath()) : null;
        if (certificates == null) {
            certificates = entries(load(pin(pin, signature ? 1 : 2)), null).stream().map(KeyEntry::cert).toList();
        }
        X509Certificate newest = newestIssued(certificates, signature);
        try {
            return newest == null ? null : newest.getEncoded();
        } catch (GeneralSecurityException e) {
            throw new SecurityDeviceException("Zertifikat nicht kodierbar", e);
        }
    }

    private static boolean isIssued(X509Certificate certificate) {
        return !certificate.getIssuerX500Principal().equals(certificate.getSubjectX500Principal());
    }

    private static boolean hasRole(X509Certificate certificate, boolean signature) {
        boolean[] keyUsage = certificate.getKeyUsage();
        return keyUsage != null && (signature ? keyUsage[0] || keyUsage[1] : keyUsage[2] || keyUsage[3]);
    }

    private static X509Certificate newestIssued(List<X509Certificate> certificates, boolean signature) {
        return certificates.stream().filter(c -> isIssued(c) && hasRole(c, signature))
                .max(Comparator.comparing(X509Certificate::getNotBefore)).orElse(null);
    }

    private KeyEntry roleEntry(KeyStore keyStore, String pin, boolean signature) throws SecurityDeviceException {
        List<KeyEntry> entries = entries(keyStore, pin);
        X509Certificate newest = newestIssued(entries.stream().map(KeyEntry::cert).toList(), signature);
        return entries.stream().filter(e -> e.cert().equals(newest)).findFirst()
                .orElseThrow(() -> new InvalidDeviceException("find certificate failed"));
    }

    // ---------------------------------------------------------------- Signatur

    @Override
    public byte[] pkcs7Sign(byte[] dataToSign, String pin) throws SecurityDeviceException {
        return pkcs7Sign(dataToSign, null, null, pin, null);
    }

    @Override
    public byte[] pkcs7Sign(byte[] dataToSign, String pin, LocalDateTime signingTime) throws SecurityDeviceException {
        return pkcs7Sign(dataToSign, null, null, pin, signingTime);
    }

    @Override
    public byte[] pkcs7Sign(byte[] dataToSign, byte[] tokenBindingVerifier, AlgorithmID algorithmID, String pin, LocalDateTime signingTime)
            throws SecurityDeviceException {
        String signPin = pin(pin, 1);
        KeyEntry entry = roleEntry(load(signPin), signPin, true);
        try {
            List<Attribute> attributes = new ArrayList<>();
            if (signingTime != null) {
                attributes.add(new Attribute(CMSAttributes.signingTime,
                        new DERSet(new Time(Date.from(signingTime.atZone(ZoneId.systemDefault()).toInstant())))));
            }
            if (tokenBindingVerifier != null) {
                attributes.add(new Attribute(new ASN1ObjectIdentifier(algorithmID.getAlgorithm().getID()),
                        new DERSet(new DEROctetString(MessageDigest.getInstance(algorithmID.getJcaName()).digest(tokenBindingVerifier)))));
            }
            ASN1EncodableVector attributeVector = new ASN1EncodableVector();
            attributes.forEach(attributeVector::add);
            CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
            generator.addSignerInfoGenerator(new JcaSimpleSignerInfoGeneratorBuilder()
                    .setSignedAttributeGenerator(new DefaultSignedAttributeTableGenerator(new AttributeTable(attributeVector)))
                    .build("SHA256withRSA", entry.key(), entry.cert()));
            generator.addCertificates(new JcaCertStore(List.of(entry.chain())));
            return generator.generate(new CMSProcessableByteArray(dataToSign), true).getEncoded();
        } catch (GeneralSecurityException | IOException | OperatorCreationException | org.bouncycastle.cms.CMSException e) {
            throw new SecurityDeviceException("Signatur fehlgeschlagen", e);
        }
    }

    @Override
    public DsigSignatureInfo ofdXmlSignWithSigInfoOnly(byte[] xmlDataToSign, String pin, String tagSigData, int tagSigDataNum,
            X509Certificate[] certStore) throws XMLDecodingException, WrongParameterException, SecurityDeviceException {
        return (DsigSignatureInfo) xmlSign(xmlDataToSign, pin, tagSigData, tagSigDataNum, certStore)[1];
    }

    @Override
    public List<DsigSignatureInfo> ofdXmlSignWithSigInfoOnly(byte[] xmlDataToSign, String pin, String tagSigData, int tagSigDataNum,
            X509Certificate[] certStore, String abrufCode) throws XMLDecodingException, WrongParameterException, SecurityDeviceException {
        return List.of(ofdXmlSignWithSigInfoOnly(xmlDataToSign, pin, tagSigData, tagSigDataNum, certStore));
    }

    @Override
    public byte[] ofdXmlSign(byte[] xmlDataToSign, String pin, String tagSigData, int tagSigDataNum, X509Certificate[] certStore)
            throws XMLDecodingException, WrongParameterException, SecurityDeviceException {
        return (byte[]) xmlSign(xmlDataToSign, pin, tagSigData, tagSigDataNum, certStore)[0];
    }

    @Override
    public byte[] ofdXmlSign(byte[] baXmlToSign, String mStrSignaturePin, String tagToSign, int i, X509Certificate[] certStore, String abrufCode)
            throws WrongParameterException, SecurityDeviceException {
        return ofdXmlSign(baXmlToSign, mStrSignaturePin, tagToSign, i, certStore);
    }

    /**
     * Signiert das tagSigDataNum-te (ab 1) Element tagSigData; die Signatur (XML-DSig, RSA-SHA256, exklusive Kanonisierung)
     * steht als Geschwister direkt hinter ihm und verweist über dessen Id darauf.
     *
     * @return das signierte XML und die Bestandteile der Signatur
     */
    private Object[] xmlSign(byte[] xml, String pin, String tagSigData, int tagSigDataNum, X509Certificate[] certStore)
            throws XMLDecodingException, WrongParameterException, SecurityDeviceException {
        Document document;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
        } catch (Exception e) {
            throw new XMLDecodingException("XML nicht lesbar: " + e.getMessage(), e);
        }
        NodeList nodes = document.getElementsByTagNameNS("*", tagSigData);
        if (tagSigDataNum < 1 || nodes.getLength() < tagSigDataNum) {
            throw new WrongParameterException("Element " + tagSigData + " Nr. " + tagSigDataNum + " nicht gefunden");
        }
        String signPin = pin(pin, 1);
        KeyEntry entry = roleEntry(load(signPin), signPin, true);
        try {
            Element target = (Element) nodes.item(tagSigDataNum - 1);
            if (target.getAttribute("Id").isEmpty()) {
                target.setAttributeNS(null, "Id", tagSigData + "-" + tagSigDataNum);
            }
            target.setIdAttributeNS(null, "Id", true);

            XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM");
            Reference reference = factory.newReference("#" + target.getAttribute("Id"), factory.newDigestMethod(DigestMethod.SHA256, null),
                    List.of(factory.newTransform(CanonicalizationMethod.EXCLUSIVE, (TransformParameterSpec) null)), null, null);
            SignedInfo signedInfo = factory.newSignedInfo(
                    factory.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null),
                    factory.newSignatureMethod(SignatureMethod.RSA_SHA256, null), List.of(reference));
            KeyInfoFactory keyInfoFactory = factory.getKeyInfoFactory();
            String signatureId = "Signature-" + tagSigDataNum;
            XMLSignature signature = factory.newXMLSignature(signedInfo,
                    keyInfoFactory.newKeyInfo(List.of(keyInfoFactory.newX509Data(List.of(entry.cert())))), null, signatureId, null);
            DOMSignContext signContext = target.getNextSibling() == null ? new DOMSignContext(entry.key(), target.getParentNode())
                    : new DOMSignContext(entry.key(), target.getParentNode(), target.getNextSibling());
            signature.sign(signContext);

            if (certStore != null && certStore.length > 0) {
                certStore[0] = entry.cert();
            }
            DsigSignatureInfo info = new DsigSignatureInfo(CanonicalizationMethod.EXCLUSIVE, List.of(DigestMethod.SHA256),
                    List.of(reference.getDigestValue()), ((RSAPublicKey) entry.cert().getPublicKey()).getModulus().bitLength(),
                    entry.cert().getSubjectX500Principal().getName(), signature.getSignatureValue().getValue(), signatureId,
                    SignatureMethod.RSA_SHA256, entry.cert());

            ByteArrayOutputStream signedXml = new ByteArrayOutputStream();
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(signedXml));
            return new Object[] {signedXml.toByteArray(), info};
        } catch (Exception e) {
            throw new SecurityDeviceException("XML-Signatur fehlgeschlagen: " + e.getMessage(), e);
        }
    }

    // ---------------------------------------------------------------- Entschlüsselung

    @Override
    public byte[] decrypt(byte[] cryptedData, String pin) throws RecipientNotFoundException, SecurityDeviceException {
        String decryptPin = pin(pin, 2);
        List<KeyEntry> entries = entries(load(decryptPin), decryptPin);
        try {
            CMSEnvelopedData envelopedData = new CMSEnvelopedData(cryptedData);
            for (KeyEntry entry : entries) {
                RecipientInformation recipient = envelopedData.getRecipientInfos().get(new JceKeyTransRecipientId(entry.cert()));
                if (recipient != null) {
                    return recipient.getContent(new JceKeyTransEnvelopedRecipient(entry.key()));
                }
            }
        } catch (org.bouncycastle.cms.CMSException e) {
            throw new SecurityDeviceException("Entschlüsselung fehlgeschlagen: " + e.getMessage(), e);
        }
        throw new RecipientNotFoundException("Keine Empfängerinformation passt zu den Schlüsseln des Geräts");
    }

    @Override
    public Map<String, byte[]> decrypt(Map<String, byte[]> postfachnachrichtMap, String pin) throws MassenentschluesselungException {
        Map<String, byte[]> result = new HashMap<>();
        for (Map.Entry<String, byte[]> message : postfachnachrichtMap.entrySet()) {
            try {
                result.put(message.getKey(), decrypt(message.getValue(), pin));
            } catch (SecurityDeviceException e) {
                throw new MassenentschluesselungException("Nachricht " + message.getKey() + " nicht entschlüsselbar", e);
            }
        }
        return result;
    }

    @Override
    public byte[] encryptRSA(byte[] clearData, X509Certificate cert) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, cert.getPublicKey());
        return cipher.doFinal(clearData);
    }

    @Override
    public byte[] encryptAES(byte[] clearData, X509Certificate cert) throws GeneralSecurityException {
        return encrypt(clearData, new X509Certificate[] {cert}, Constants.RSA_LEGACY_ENC_ALGORITHM);
    }

    /**
     * @param recipientInfoList DER eines SET OF RecipientInfo (auch eine ganze CMS EnvelopedData)
     * @return der mit dem eigenen Schlüssel ausgepackte Inhaltsschlüssel
     */
    @Override
    public byte[] getContentEncryptionKey(byte[] recipientInfoList, String pin) throws SecurityDeviceException, GeneralSecurityException {
        String decryptPin = pin(pin, 2);
        List<KeyEntry> entries = entries(load(decryptPin), decryptPin);
        ASN1Set recipientInfos;
        try {
            ASN1Primitive asn1 = ASN1Primitive.fromByteArray(recipientInfoList);
            recipientInfos = asn1 instanceof ASN1Set set ? set
                    : EnvelopedData.getInstance(ContentInfo.getInstance(asn1).getContent()).getRecipientInfos();
        } catch (IOException | IllegalArgumentException e) {
            throw new SecurityDeviceException("RecipientInfos nicht lesbar", e);
        }
        for (ASN1Encodable element : recipientInfos) {
            ASN1Encodable info = RecipientInfo.getInstance(element).getInfo();
            if (!(info instanceof KeyTransRecipientInfo keyTrans) || keyTrans.getRecipientIdentifier().isTagged()) {
                continue;
            }
            IssuerAndSerialNumber issuerAndSerial = IssuerAndSerialNumber.getInstance(keyTrans.getRecipientIdentifier().getId());
            for (KeyEntry entry : entries) {
                if (issuerAndSerial.getSerialNumber().getValue().equals(entry.cert().getSerialNumber())
                        && X500Name.getInstance(entry.cert().getIssuerX500Principal().getEncoded()).equals(issuerAndSerial.getName())) {
                    boolean oaep = PKCSObjectIdentifiers.id_RSAES_OAEP.equals(keyTrans.getKeyEncryptionAlgorithm().getAlgorithm());
                    Cipher cipher = Cipher.getInstance(oaep ? "RSA/ECB/OAEPWithSHA-1AndMGF1Padding" : "RSA/ECB/PKCS1Padding");
                    cipher.init(Cipher.DECRYPT_MODE, entry.key());
                    return cipher.doFinal(keyTrans.getEncryptedKey().getOctets());
                }
            }
        }
        throw new InvalidDeviceException("find certificate failed");
    }

    // ---------------------------------------------------------------- PIN

    @Override
    public void changePin(String oldPin, String newPin) throws SecurityDeviceException, IOException {
        KeyStore oldStore = load(oldPin);
        KeyStore newStore = emptyKeyStore();
        try {
            for (KeyEntry entry : entries(oldStore, oldPin)) {
                newStore.setKeyEntry(entry.alias(), entry.key(), newPin.toCharArray(), entry.chain());
            }
        } catch (GeneralSecurityException e) {
            throw new SecurityDeviceException("PIN-Änderung fehlgeschlagen", e);
        }
        store(newStore, newPin);
    }

    @Override
    public void resetPin(String soPin, String newPin) throws SecurityDeviceException, IOException {
        throw new UnsupportedOperationException("Dieses Gerät hat keine PUK");
    }

    // ---------------------------------------------------------------- PKCS#12-Datei

    private static KeyStore emptyKeyStore() throws SecurityDeviceException {
        try {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(null, null);
            return keyStore;
        } catch (GeneralSecurityException | IOException e) {
            throw new SecurityDeviceException("Keystore nicht verfügbar", e);
        }
    }

    /**
     * Öffnet die Datei mit der PIN; eine falsche PIN ergibt {@link PinIncorrectException}.
     */
    protected KeyStore load(String pin) throws SecurityDeviceException {
        if (p12File == null || !p12File.isFile()) {
            throw new SecurityDeviceException("Keystore-Datei nicht gefunden: " + p12File);
        }
        try (InputStream in = Files.newInputStream(p12File.toPath())) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(in, pin == null ? null : pin.toCharArray());
            if (pin != null) {
                CERTIFICATE_CACHE.put(p12File.getAbsolutePath(), entries(keyStore, null).stream().map(KeyEntry::cert).toList());
            }
            return keyStore;
        } catch (IOException e) {
            if (e.getCause() instanceof UnrecoverableKeyException) {
                throw new PinIncorrectException("PIN falsch");
            }
            throw new SecurityDeviceException("Keystore-Datei ungültig: " + e.getMessage(), e);
        } catch (GeneralSecurityException e) {
            throw new SecurityDeviceException("Keystore-Datei ungültig: " + e.getMessage(), e);
        }
    }

    /** Schreibt die Datei atomar (temporäre Datei im selben Verzeichnis, dann umbenennen). */
    private void store(KeyStore keyStore, String pin) throws SecurityDeviceException {
        try {
            Path target = p12File.getAbsoluteFile().toPath();
            Files.createDirectories(target.getParent());
            Path temp = Files.createTempFile(target.getParent(), target.getFileName().toString(), ".tmp");
            try (OutputStream out = Files.newOutputStream(temp)) {
                keyStore.store(out, pin.toCharArray());
            }
            Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            CERTIFICATE_CACHE.put(p12File.getAbsolutePath(), entries(keyStore, null).stream().map(KeyEntry::cert).toList());
        } catch (IOException | GeneralSecurityException e) {
            throw new SecurityDeviceException("Keystore-Datei konnte nicht gespeichert werden", e);
        }
    }

    /**
     * @param pin null: nur Zertifikate, ohne privaten Schlüssel
     */
    private static List<KeyEntry> entries(KeyStore keyStore, String pin) throws SecurityDeviceException {
        try {
            List<KeyEntry> entries = new ArrayList<>();
            for (String alias : Collections.list(keyStore.aliases())) {
                Certificate[] chain = keyStore.getCertificateChain(alias);
                if (keyStore.isKeyEntry(alias) && chain != null) {
                    X509Certificate[] x509Chain = java.util.Arrays.copyOf(chain, chain.length, X509Certificate[].class);
                    entries.add(new KeyEntry(alias, pin == null ? null : (PrivateKey) keyStore.getKey(alias, pin.toCharArray()), x509Chain));
                }
            }
            return entries;
        } catch (UnrecoverableKeyException e) {
            throw new PinIncorrectException("PIN falsch");
        } catch (GeneralSecurityException e) {
            throw new SecurityDeviceException("Keystore nicht lesbar", e);
        }
    }

    private static ASN1Encodable encoded(X509Certificate certificate) throws SecurityDeviceException {
        try {
            return ASN1Sequence.getInstance(certificate.getEncoded());
        } catch (GeneralSecurityException e) {
            throw new SecurityDeviceException("Zertifikat nicht kodierbar", e);
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + p12File + "]";
    }
}
