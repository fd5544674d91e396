/*
 * Opens a signature card through SecurityDeviceFactory and, for one driver library, routes its
 * devices through SingleThreadSecurityDeviceWrapper when the configuration enables single-thread
 * token access. It also reads the common name from the card's signing certificate: getCommonName
 * opens the device and fetches the certificate with the PIN, and getCommonNameFromCert parses the
 * X.509 bytes, turns the subject into a DN string and picks its CN.
 */
package de.norrivia.authenticator.token;

import de.norrivia.authenticator.conf.BaseConfiguration;
import de.norrivia.authenticator.crypto.exceptions.GetCommonNameFailedException;
import de.norrivia.client.shared.SecurityDevice;
import de.norrivia.client.shared.TokenParamSpec;
import de.norrivia.client.shared.exceptions.PinErrorException;
import de.norrivia.client.shared.exceptions.SecurityDeviceException;

import iaik.asn1.CodingException;
import iaik.asn1.structures.Name;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javafx.scene.image.Image;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Signaturkarte
 */
public class SignaturkarteToken extends ExternHardToken {

    private static final Logger log = LoggerFactory.getLogger(SignaturkarteToken.class);
    static final String TYPE = "EXTERNHARDTOKEN";

    protected SignaturkarteToken(String subTyp, String name, String description, DriverConfiguration driverConfiguration, String displayType) {
        super(subTyp, name, description, driverConfiguration, displayType);
    }

    @Override
    public SecurityDevice[] openSecurityDevice(TokenParamSpec[] tokenParamSpec) throws SecurityDeviceException {
        log.debug("++SignaturkarteToken->openSecurityDevice()");
        SecurityDevice[] securityDevices = new SecurityDevice[1];
        // Always exactly one device in the returned array.
        securityDevices[0] = SecurityDeviceFactory.openSecurityDevice(2, 0);
        log.debug("--SignaturkarteToken->openSecurityDevice(" + securityDevices.length + ")");
        return wrapSingleThreaded(securityDevices);
    }

    @Override
    public SecurityDevice[] createSecurityDevice(TokenParamSpec[] tokenParamSpec) throws SecurityDeviceException {
        log.debug("++SignaturkarteToken->createSecurityDevice()");
        // Devices created by ExternHardToken get the same conditional wrapping as opened ones.
        SecurityDevice[] securityDevices = wrapSingleThreaded(super.createSecurityDevice(tokenParamSpec));
        log.debug("--SignaturkarteToken->createSecurityDevice(" + securityDevices.length + ")");
        return securityDevices;
    }

    private boolean isDatev() {
        final Driver driver = getDriver(OS.detect(), JvmArc.detect());
        // Matches a substring of the driver's file name for the detected OS and JVM architecture;
        // StringUtils.contains returns false for a null file name.
        return StringUtils.contains(driver.getFilename(), "dvccsap11002");
    }

    private SecurityDevice[] wrapSingleThreaded(SecurityDevice[] superResult) {
        // Wrapping needs both the driver match and the configuration flag; otherwise the array is
        // returned as is. Null entries stay null because the wrapper rejects a null device.
        if (isDatev() && BaseConfiguration.getConfig().isSingleThreadTokenAccessEnabled()) {
            SecurityDevice[] wrappedResult = new SecurityDevice[superResult.length];
            for (int i = 0; i < superResult.length; i++) {
                if (superResult[i] != null) {
                    wrappedResult[i] = new SingleThreadSecurityDeviceWrapper(superResult[i]);
                }
            }
            return wrappedResult;
        }
        return superResult;
    }

    @Override
    public Image getImage() {
        return null;
    }

    @Override
    public Boolean checkNorriviaCertificateExists(char[] pin) {
        // A real card reports no Norrivia certificate here; SignaturkarteSimulationToken overrides
        // this with an actual check.
        return false;
    }

    public String getCommonName(final String pin) {
        try {
            log.info("CommonName wird aus dem Signier-Zertifikat extrahiert.");

            // Success in reading the signing certificate with the PIN clears the PIN error
            // counter; a PinErrorException raises it.
            setSecurityDevice(initSecurityDevice(false, false, null));
            byte[] certBytes = getSecurityDevice().getSignCert(pin);
            resetPinErrorCounter();

            return getCommonNameFromCert(certBytes);

        } catch (PinErrorException pee) {
            incPinErrorCounter();
            // GetCommonNameFailedException is not declared in a throws clause, so it is unchecked
            // and reaches callers without one.
            throw new GetCommonNameFailedException(pee.getMessage(), pee);
        } catch (SecurityDeviceException | CertificateException | InvalidNameException | CodingException e) {
            throw new GetCommonNameFailedException(e.getMessage(), e);
        }
    }


    public String getCommonNameFromCert(byte[] certBytes) throws CertificateException, CodingException, InvalidNameException {
        final CertificateFactory cf = CertificateFactory.getInstance("X509");
        X509Certificate cert = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(certBytes));

        byte[] encodedSubject = cert.getSubjectX500Principal().getEncoded();
        // The subject is re-read from its DER encoding with the IAIK Name class to get the DN
        // string; that string must parse as an LdapName or InvalidNameException follows.
        Name x500Name = new Name(encodedSubject);
        String dn = x500Name.getName();
        log.info("Subject DN: " + dn);

        String commonName = getCommonNameFromDN(dn);
        return commonName;
    }


    private String getCommonNameFromDN(String dn) throws InvalidNameException {
        LdapName ldapDN = new LdapName(dn);
        String commonName = null;

        // LdapName lists RDNs from right to left and each CN overwrites the previous one, so the
        // leftmost CN wins: for "CN=A, O=X" the list is O=X then CN=A and the result is A. Without
        // any CN the result is null.
        for (final Rdn rdn : ldapDN.getRdns()) {
            final String type = rdn.getType();
            final Object value = rdn.getValue();

            log.info(type + " -> " + value);
            if (type.equalsIgnoreCase("cn")) {
                commonName = (String) value;
            }
        }

        return commonName;
    }
    
}
