/*
 * ERSATZ der IAIK-JCE-Klasse (nicht verfügbar): nur die vom Projekt genutzten Member, die Arbeit erledigt BouncyCastle bzw. das JDK.
 */
package iaik.cms;

/**
 * Fehler bei einer CMS-Operation.
 */
public class CMSException extends Exception {

    private static final long serialVersionUID = 1L;

    public CMSException(String message, Throwable cause) {
        super(message, cause);
    }
}
