/*
 * ERSATZ der externen Bibliothek de.norrivia.client.shared (Sicherheitsgeräte), die hier nicht verfügbar ist.
 */
package de.norrivia.client.shared;

import iaik.pkcs.pkcs10.CertificateRequest;

import java.util.List;

/**
 * Ergebnis einer Registrierung: die an das Portal zu sendenden Daten, die Zertifikatsanträge und ggf. die PUK.
 */
public class RegistrationInfo {

    private final byte[] registrationData;
    private final List<CertificateRequest> certificateRequestList;
    private final char[] puk;

    public RegistrationInfo(byte[] registrationData, List<CertificateRequest> certificateRequestList, char[] puk) {
        this.registrationData = registrationData;
        this.certificateRequestList = certificateRequestList;
        this.puk = puk;
    }

    public byte[] getRegistrationData() {
        return registrationData;
    }

    public List<CertificateRequest> getCertificateRequestList() {
        return certificateRequestList;
    }

    public char[] getPuk() {
        return puk;
    }
}
