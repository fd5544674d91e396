/*
 * ERSATZ der IAIK-JCE-Klasse (nicht verfügbar): nur die vom Projekt genutzten Member, die Arbeit erledigt BouncyCastle bzw. das JDK.
 */
package iaik.asn1.structures;

import iaik.asn1.ObjectID;

/**
 * Algorithmus-Bezeichner. Die öffentlichen statischen Felder werden vom Projekt per Reflexion durchsucht
 * (PseudoEnumHelper): jede hat eine OID.
 */
public class AlgorithmID {

    public static final AlgorithmID sha1 = new AlgorithmID("1.3.14.3.2.26", "SHA-1");
    public static final AlgorithmID sha224 = new AlgorithmID("2.16.840.1.101.3.4.2.4", "SHA-224");
    public static final AlgorithmID sha256 = new AlgorithmID("2.16.840.1.101.3.4.2.1", "SHA-256");
    public static final AlgorithmID sha384 = new AlgorithmID("2.16.840.1.101.3.4.2.2", "SHA-384");
    public static final AlgorithmID sha512 = new AlgorithmID("2.16.840.1.101.3.4.2.3", "SHA-512");
    public static final AlgorithmID sha3_256 = new AlgorithmID("2.16.840.1.101.3.4.2.8", "SHA3-256");
    public static final AlgorithmID rsaEncryption = new AlgorithmID("1.2.840.113549.1.1.1", "RSA");
    public static final AlgorithmID rsaesOAEP = new AlgorithmID("1.2.840.113549.1.1.7", "RSAES-OAEP");

    private final ObjectID algorithm;
    private final String name;

    public AlgorithmID(String oid, String name) {
        this.algorithm = new ObjectID(oid);
        this.name = name;
    }

    public ObjectID getAlgorithm() {
        return algorithm;
    }

    /**
     * @return der JCA-Name des Algorithmus, z.B. "SHA-256"
     */
    public String getJcaName() {
        return name;
    }

    @Override
    public String toString() {
        return name + " (" + algorithm + ")";
    }
}
