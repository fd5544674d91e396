/*
 * PLATZHALTER der Portal-Client-Bibliothek de.norrivia.portal (Mein NORRIVIA), die hier nicht verfügbar ist.
 */
package de.norrivia.portal;

import java.util.List;

import org.json.JSONObject;

/**
 * Die Bestandteile einer XML-Signatur für den Upload (die Felder werden als JSON gesammelt).
 */
public class NorriviaXmlSignature {

    final JSONObject json = new JSONObject();

    public void setCanonicalizationMethodAlgorithm(String algorithm) {
        json.put("canonicalizationMethodAlgorithm", algorithm);
    }

    public void setDigestMethodAlgorithms(List<String> algorithms) {
        json.put("digestMethodAlgorithms", algorithms);
    }

    public void setDigestValues(List<String> digestValues) {
        json.put("digestValues", digestValues);
    }

    public void setKeyLength(int keyLength) {
        json.put("keyLength", keyLength);
    }

    public void setKeyName(String keyName) {
        json.put("keyName", keyName);
    }

    public void setSignature(String signature) {
        json.put("signature", signature);
    }

    public void setSignatureID(String signatureId) {
        json.put("signatureID", signatureId);
    }

    public void setSignatureMethodAlgorithm(String algorithm) {
        json.put("signatureMethodAlgorithm", algorithm);
    }

    public void setX509Certificate(String certificate) {
        json.put("x509Certificate", certificate);
    }
}
