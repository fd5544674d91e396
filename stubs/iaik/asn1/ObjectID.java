/*
 * ERSATZ der IAIK-JCE-Klasse (nicht verfügbar): nur die vom Projekt genutzten Member, die Arbeit erledigt BouncyCastle bzw. das JDK.
 */
package iaik.asn1;

/**
 * ASN.1-Objektbezeichner (OID).
 */
public class ObjectID {

    private final String id;

    public ObjectID(String id) {
        this.id = id;
    }

    /**
     * @return die OID in Punktschreibweise
     */
    public String getID() {
        return id;
    }

    @Override
    public String toString() {
        return id;
    }
}
