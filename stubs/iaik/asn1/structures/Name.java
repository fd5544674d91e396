/*
 * ERSATZ der IAIK-JCE-Klasse (nicht verfügbar): nur die vom Projekt genutzten Member, die Arbeit erledigt BouncyCastle bzw. das JDK.
 */
package iaik.asn1.structures;

import iaik.asn1.CodingException;

import javax.security.auth.x500.X500Principal;

/**
 * X.500-Name (Distinguished Name).
 */
public class Name {

    private final X500Principal principal;

    public Name(byte[] derName) throws CodingException {
        try {
            this.principal = new X500Principal(derName);
        } catch (IllegalArgumentException e) {
            throw new CodingException("Ungültiger Name", e);
        }
    }

    /**
     * @return der Name nach RFC 2253 (lesbar mit javax.naming.ldap.LdapName)
     */
    public String getName() {
        return principal.getName(X500Principal.RFC2253);
    }
}
