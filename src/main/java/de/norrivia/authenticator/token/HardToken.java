/*
 * Serves as the base for hardware tokens. It binds a driver configuration at construction and
 * judges OS suitability by whether a driver resolves. createCSR initialises the security device,
 * then takes one of three request paths: no CSR info, token binding, or activation code. Success
 * resets the PIN error counter and a PinErrorException increments it. Every failure is rethrown
 * wrapped in CertificateSigningRequestGenerationFailedException.
 */
package de.norrivia.authenticator.token;

import de.norrivia.authenticator.conf.Config;
import de.norrivia.authenticator.crypto.EsiclCSRInfo;
import de.norrivia.authenticator.crypto.exceptions.CertificateSigningRequestGenerationFailedException;
import de.norrivia.authenticator.crypto.exceptions.CommonNameInvalidException;
import de.norrivia.client.shared.RegistrationInfo;
import de.norrivia.client.shared.RegistrationStepListener;
import de.norrivia.client.shared.exceptions.PinErrorException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class HardToken extends AbstractToken {

    private static Logger log = LoggerFactory.getLogger(HardToken.class);

    protected HardToken(String type,
                        String subtype,
                        String name,
                        String description,
                        DriverConfiguration driverConfiguration,
                        String displayType) {

        super(type, subtype, name, description, displayType);
        setDriverConfiguration(driverConfiguration);
    }


    /**
     * Creates a certificate signing request.
     */
    @Override
    public RegistrationInfo createCSR(char[] pin, EsiclCSRInfo csrInfo, Config config, RegistrationStepListener registrationStepListener) {

        try {
            log.info("Certificate Signing Request wird erstellt fuer token: "
                    + this.getName() + " (" + this.getType() + ", " + this.getSubType() + ")");
            log.debug("Security Device wird initialisiert");

            // Failures during device initialisation also reach the generic catch below and are
            // wrapped the same way, without touching the PIN error counter.
            setSecurityDevice(initSecurityDevice(true, false, null));

            // The char[] PIN is converted once and passed as a String to whichever request path is
            // taken.
            String pinString = new String(pin);
            RegistrationInfo reginfo;

            if (csrInfo == null) {
                // Without CSR info there is no common name check, and doGetCsr2 receives only the
                // PIN and the listener.
                reginfo = doGetCsr2(pinString, registrationStepListener);
            } else {
                String activationCode = csrInfo.getActivationCode();
                String activationId = csrInfo.getActivationId();
                String commonName = csrInfo.getCommonName();
                // A null or empty common name stops processing before any request path runs.
                if (StringUtils.isEmpty(commonName)) {
                    throw new CommonNameInvalidException();
                }
                String accountId = csrInfo.getAccountId();

                String tokenBindingVerifier = csrInfo.getTokenBindingVerifier();
                String digestAlgorithm = csrInfo.getTokenBindingChallengeDigestAlgorithm();

                dumbCsrInfo(csrInfo);

                // Token binding uses the verifier and digest algorithm, while the other path uses
                // the activation code and id. The common name and account id go to both paths.
                if (csrInfo.isTokenBinding()) {
                    reginfo = doGetCsr_tokenBinding(tokenBindingVerifier, digestAlgorithm, commonName, accountId,
                            pinString, registrationStepListener);
                } else {
                    reginfo = doGetCsr(activationCode, activationId, commonName, accountId,
                            pinString, registrationStepListener);
                }

            }

            log.info("Certificate Signing Request wurde erstellt.");
            resetPinErrorCounter();
            return reginfo;

        } catch (PinErrorException pee) {
            // Only a PinErrorException counts toward the PIN error counter, and the original
            // exception is kept as the cause.
            incPinErrorCounter();
            throw new CertificateSigningRequestGenerationFailedException(pee.getMessage(), pee);
        } catch (Exception e) {
            throw new CertificateSigningRequestGenerationFailedException(e.getMessage(), e);
        }
    }


    @Override
    public boolean isSuitableForOs(OS os, JvmArc jvmArc) {
        // Suitability depends only on whether getDriver finds a driver for this OS and
        // architecture.
        return getDriver(os, jvmArc) != null;
    }
}
