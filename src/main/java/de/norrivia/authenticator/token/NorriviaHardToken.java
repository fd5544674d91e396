/*
 * Serves as the base for hard tokens created with type "ELSTERHARDTOKEN" and a given image. These
 * tokens report support for PIN caching and detect an existing certificate by trying to read the
 * encryption certificate from a freshly initialised security device.
 */
package de.norrivia.authenticator.token;

import de.norrivia.client.shared.exceptions.SecurityDeviceException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class NorriviaHardToken extends HardToken {

    private static Logger log = LoggerFactory.getLogger(NorriviaHardToken.class);


    public NorriviaHardToken(String subtype,
                           String name,
                           String description,
                           DriverConfiguration driverConfiguration,
                           String displayType,
                           String image) {

        super("ELSTERHARDTOKEN", subtype, name, description, driverConfiguration, displayType);
        setImage(image);
    }

    @Override
    public Boolean checkNorriviaCertificateExists(char[] pin) {
        // Presence is assumed until the check fails. Only a SecurityDeviceException from
        // initialising the device or reading the certificate makes the result false, and any other
        // exception propagates. The pin argument is not used.
        boolean norriviaCertificatePresent = true;

        try {
            setSecurityDevice(initSecurityDevice(false, false, null));
            // The certificate's value is discarded; only whether reading it throws matters.
            getSecurityDevice().getEncrCert(null);
        } catch (SecurityDeviceException e) {
            //Security Device hat noch keinen NORRIVIA Certificate
            log.error("Es existieren noch keine Norrivia Zertifikate auf dem Device: " + e.getMessage(), e);
            norriviaCertificatePresent = false;
        }
        return norriviaCertificatePresent;
    }

    @Override
    public boolean supportsPinCaching() {
        return true;
    }


}
