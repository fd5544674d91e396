/*
 * ERSATZ der IAIK-JCE-Klasse (nicht verfügbar): nur die vom Projekt genutzten Member, die Arbeit erledigt BouncyCastle bzw. das JDK.
 */
package iaik.asn1;

/**
 * Fehler beim Kodieren oder Dekodieren von ASN.1.
 */
public class CodingException extends Exception {

    private static final long serialVersionUID = 1L;

    public CodingException(String message) {
        super(message);
    }

    public CodingException(String message, Throwable cause) {
        super(message, cause);
    }
}
