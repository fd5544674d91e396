/*
 * ERSATZ der IAIK-JCE-Klasse (nicht verfügbar): nur die vom Projekt genutzten Member, die Arbeit erledigt BouncyCastle bzw. das JDK.
 */
package iaik.pkcs.pkcs10;

import java.io.IOException;
import java.io.UncheckedIOException;

import org.bouncycastle.pkcs.PKCS10CertificationRequest;

/**
 * PKCS#10-Zertifikatsantrag.
 */
public class CertificateRequest {

    private final PKCS10CertificationRequest request;

    public CertificateRequest(PKCS10CertificationRequest request) {
        this.request = request;
    }

    /**
     * @return die DER-Kodierung des Antrags
     */
    public byte[] toByteArray() {
        try {
            return request.getEncoded();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
