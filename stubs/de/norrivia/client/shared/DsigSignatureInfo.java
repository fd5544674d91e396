/*
 * ERSATZ der externen Bibliothek de.norrivia.client.shared (Sicherheitsgeräte), die hier nicht verfügbar ist.
 */
package de.norrivia.client.shared;

import java.security.cert.X509Certificate;
import java.util.List;

/**
 * Bestandteile einer XML-Signatur (ohne das signierte Dokument).
 */
public class DsigSignatureInfo {

    private final String canonicalizationMethodAlgorithm;
    private final List<String> digestMethodAlgorithms;
    private final List<byte[]> digestValues;
    private final int keyLength;
    private final String keyName;
    private final byte[] signatureValue;
    private final String signatureId;
    private final String signatureMethodAlgorithm;
    private final X509Certificate x509Certificate;

    public DsigSignatureInfo(String canonicalizationMethodAlgorithm, List<String> digestMethodAlgorithms, List<byte[]> digestValues,
            int keyLength, String keyName, byte[] signatureValue, String signatureId, String signatureMethodAlgorithm,
            X509Certificate x509Certificate) {
        this.canonicalizationMethodAlgorithm = canonicalizationMethodAlgorithm;
        this.digestMethodAlgorithms = digestMethodAlgorithms;
        this.digestValues = digestValues;
        this.keyLength = keyLength;
        this.keyName = keyName;
        this.signatureValue = signatureValue;
        this.signatureId = signatureId;
        this.signatureMethodAlgorithm = signatureMethodAlgorithm;
        this.x509Certificate = x509Certificate;
    }

    public String getCanonicalizationMethodAlgorithm() {
        return canonicalizationMethodAlgorithm;
    }

    public List<String> getDigestMethodAlgorithms() {
        return digestMethodAlgorithms;
    }

    public List<byte[]> getDigestValues() {
        return digestValues;
    }

    public int getKeyLength() {
        return keyLength;
    }

    public String getKeyName() {
        return keyName;
    }

    public byte[] getSignatureValue() {
        return signatureValue;
    }

    public String getSignatureId() {
        return signatureId;
    }

    public String getSignatureMethodAlgorithm() {
        return signatureMethodAlgorithm;
    }

    public X509Certificate getX509Certificate() {
        return x509Certificate;
    }
}
