/*
 * Binds a PKCS#12 keystore file to the software token type and opens or creates a security device
 * over it. Registration goes through createCSR. It first makes sure a keystore path exists,
 * creating a timestamped one in the configuration directory and saving it to the configuration. It
 * then initializes the device in create mode and dispatches to one of three CSR builders.
 * Certificate checks open the existing file instead, and configuration, reloaded on every lookup,
 * only switches a forced initialization failure and simulated PIN caching.
 */
package de.norrivia.authenticator.token;

import de.norrivia.authenticator.conf.Config;
import de.norrivia.authenticator.conf.ConfigNotFoundException;
import de.norrivia.authenticator.conf.FailedToLoadConfigurationException;
import de.norrivia.authenticator.crypto.EsiclCSRInfo;
import de.norrivia.authenticator.crypto.exceptions.CertificateSigningRequestGenerationFailedException;
import de.norrivia.authenticator.crypto.exceptions.CommonNameInvalidException;
import de.norrivia.authenticator.token.exceptions.DeviceInitializationFailedException;
import de.norrivia.authenticator.token.exceptions.P12FileNotFoundException;
import de.norrivia.client.shared.RegistrationInfo;
import de.norrivia.client.shared.RegistrationStepListener;
import de.norrivia.client.shared.SecurityDevice;
import de.norrivia.client.shared.TokenParamSpec;
import de.norrivia.client.shared.exceptions.PinErrorException;
import de.norrivia.client.shared.exceptions.SecurityDeviceException;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Optional;

import javafx.scene.image.Image;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SoftToken extends AbstractToken {

    private static final Logger log = LoggerFactory.getLogger(SoftToken.class);

    /**
     * Keystore path; while it is null, initialization refuses to run. createCSR and
     * doGetCsr_tokenBinding replace it when the file does not exist yet.
     */
    private File p12file;
    /**
     * Returned unchanged by getUniqueIdentifier, so every SoftToken instance reports the same
     * identifier regardless of its keystore file.
     */
    private final String signCertHash = "Eine fixe Prüfsumme";

    public SoftToken(String name, String description, File p12file, String displayType) {
        super(Token.ELSTERSOFTTOKEN, "SOFTPSE", name, description, displayType);
        this.p12file = p12file;
    }

    public File getP12File() {
        return p12file;
    }

    public void setP12File(File p12file) {
        this.p12file = p12file;
    }

    /**
     * Ignores tokenParamSpec and returns a one-element array; the keystore path is only logged
     * here and is bound to the device later, when initSecurityDevice_internal calls init.
     */
    @Override
    public SecurityDevice[] openSecurityDevice(TokenParamSpec[] tokenParamSpec) throws SecurityDeviceException {
        log.info("Security Device wird geöffnet: " + getP12File());
        SecurityDevice[] sd = new SecurityDevice[1];
        sd[0] = SecurityDeviceFactory.openSecurityDevice(0, 0);
        log.info("Security Device wurde geöffnet.");
        return sd;
    }

    /**
     * Like openSecurityDevice but asks the factory for a new device; any failure is rethrown as
     * DeviceInitializationFailedException, which the language requires to be unchecked since no
     * throws clause is declared.
     */
    @Override
    public SecurityDevice[] createSecurityDevice(TokenParamSpec[] tokenParamSpec) {
        try {
            log.info("Security Device wird erzeugt in " + (getP12File() == null ? "null" : getP12File().getAbsolutePath()));
            SecurityDevice[] sd = new SecurityDevice[1];
            sd[0] = SecurityDeviceFactory.createSecurityDevice(0, 0);
            return sd;
        } catch (Exception e) {
            throw new DeviceInitializationFailedException(e.getMessage(), e);
        }
    }

    /**
     * Steps run in a fixed order: the path check and the configured synthetic failure come before
     * any device is touched, releaseSecurityDevice runs after the new device is obtained but
     * before its init, and the device becomes current only once init returned.
     */
    @Override
    public SecurityDevice initSecurityDevice_internal(boolean create, boolean reset, byte[] certHash) throws DeviceInitializationFailedException {
        try {

            log.info("Security Device wird initialisiert({}).", create);

            if (getP12File() == null) {
                throw new DeviceInitializationFailedException("Keine P12-Datei konfiguriert");
            }

            optionallyThrowSyntheticError();

            OS.detect();
            SecurityDevice[] secDev = create ? createSecurityDevice(null) : openSecurityDevice(null);
            TokenParamSpec paramSpec = new TokenParamSpec(getP12File().getAbsolutePath());
            releaseSecurityDevice();
            secDev[0].init(paramSpec);
            setSecurityDevice(secDev[0]);
            this.paramSpec = paramSpec;

            // A caller-supplied buffer receives the first 16 of the 20 SHA-1 bytes of the
            // parameter spec's data, which was built from the keystore's absolute path; a buffer
            // shorter than 16 makes arraycopy throw before copying, which is only printed, leaving
            // the buffer unchanged.
            if (certHash != null) {
                try {
                    System.arraycopy(DigestUtils.sha1(paramSpec.getData().getBytes()), 0, certHash, 0, 16);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return getSecurityDevice();

        } catch (SecurityDeviceException e) {
            throw new DeviceInitializationFailedException(e.getMessage(), e);
        } catch (IOException e) {
            throw new P12FileNotFoundException("Keystore-Datei nicht gefunden. Zuerst registrieren oder\n"
                    + " die Konfiguration korrigieren. " + e.getMessage(), e);
        }
    }

    @Override
    public Image getImage() {
        return null;
    }

    /**
     * Answers true when the keystore opens and yields an encryption certificate for the PIN. A
     * PinErrorException also answers true, treating a file that rejects the password as already
     * holding certificates, and raises the error counter. Other device errors and a missing file
     * answer false.
     */
    @Override
    public Boolean checkNorriviaCertificateExists(char[] pin) {
        if (!getP12File().exists()) {
            return false;
        }
        boolean norriviaCertificatePresent;
        try {
            setSecurityDevice(initSecurityDevice(false, false, null));
            norriviaCertificatePresent = getSecurityDevice().getEncrCert(new String(pin)) != null;
            resetPinErrorCounter();
        } catch (PinErrorException pee) {
            incPinErrorCounter();
            log.error("Es existieren vermutlich bereits Norrivia Zertifikate auf dem Device, diese können aber wg. eines falschen Passworts nicht ausgelesen werden.");
            norriviaCertificatePresent = true;
        } catch (SecurityDeviceException e) {
            log.error("Es existieren noch keine Norrivia Zertifikate auf dem Device: " + e.getMessage(), e);
            norriviaCertificatePresent = false;
        }
        return norriviaCertificatePresent;
    }

    /**
     * Only computes the path and creates parent directories; the .p12 file itself is not written.
     * The name is the OS user name plus a timestamp with second resolution, so two calls in the
     * same second by the same user give the same path.
     */
    public static File createEmptyP12File(File outputdir) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
        String datestring = sdf.format(new Date());
        String newp12 = outputdir.getAbsolutePath() + "/" + System.getProperty("user.name") + "." + datestring + ".p12";
        File f = new File(newp12);
        boolean f_created = f.getParentFile().mkdirs();
        if (!f_created) {
            log.warn("Konnte das Verzeichnis [" + f.getAbsolutePath() + "] nicht erstellen.");
        }
        return f;
    }

    /**
     * Every failure, including CommonNameInvalidException, ends up wrapped in
     * CertificateSigningRequestGenerationFailedException; only PinErrorException raises the
     * counter, and only a complete success resets it.
     */
    @Override
    public RegistrationInfo createCSR(char[] pin, EsiclCSRInfo csrInfo, Config config,
                                      RegistrationStepListener registrationStepListener) throws CertificateSigningRequestGenerationFailedException {
        try {
            log.info("Certificate Signing Request fuer SoftPSE wird erstellt.");
            // A missing keystore gets a fresh path stored as p12_file and saved before
            // initialization, so later starts open the same file.
            if (!getP12File().exists()) {
                File p12 = createEmptyP12File(config.getConfigurationDirectory());
                setP12File(p12);
                config.set(Config.Property.p12_file, p12.getAbsolutePath());
                config.save();
            }

            // Create mode, so the device exists over the possibly new keystore before any CSR
            // builder runs.
            setSecurityDevice(initSecurityDevice(true, false, null));

            String pinString = new String(pin);
            log.trace("Passwort erhalten.");

            RegistrationInfo reginfo;
            // Without csrInfo the CSR is built from the PIN alone; otherwise csrInfo's token
            // binding flag chooses between the binding verifier and the activation code and ID.
            if (csrInfo == null) {
                reginfo = doGetCsr2(pinString, registrationStepListener);
            } else {
                String activationCode = csrInfo.getActivationCode();
                String activationId = csrInfo.getActivationId();
                String commonName = csrInfo.getCommonName();

                if (StringUtils.isEmpty(commonName))
                    throw new CommonNameInvalidException();

                String accountId = csrInfo.getAccountId();
                String tokenBindingVerifier = csrInfo.getTokenBindingVerifier();
                String tokenBindingChallengeDigestAlgorithm = csrInfo.getTokenBindingChallengeDigestAlgorithm();
                dumbCsrInfo(csrInfo);
                if (csrInfo.isTokenBinding()) {
                    // Dispatches to the override below, which repeats the file check and
                    // initializes the device a second time before delegating to the base class.
                    reginfo = doGetCsr_tokenBinding(tokenBindingVerifier, tokenBindingChallengeDigestAlgorithm,
                            commonName, accountId, pinString,
                            registrationStepListener);
                } else {
                    reginfo = doGetCsr(activationCode, activationId, commonName, accountId, pinString,
                            registrationStepListener);
                }
            }

            log.info("Certificate Signing Request wurde erstellt.");
            resetPinErrorCounter();
            return reginfo;
        } catch (PinErrorException pee) {
            incPinErrorCounter();
            throw new CertificateSigningRequestGenerationFailedException(pee.getMessage(), pee);
        } catch (Exception e) {
            throw new CertificateSigningRequestGenerationFailedException(e.getMessage(), e);
        }
    }

    /**
     * Needs a loadable configuration only when the keystore is missing; then Optional.get throws
     * NoSuchElementException if loading failed. Initializing in create mode here lets the method
     * work when called directly rather than from createCSR.
     */
    @Override
    public RegistrationInfo doGetCsr_tokenBinding(String tokenBindingVerifierString,
                                                  String tokenBindingChallengeDigestAlgorithm, String commonName, String accountId, String pinString,
                                                  RegistrationStepListener registrationStepListener) throws SecurityDeviceException, IOException {
        if (!getP12File().exists()) {
            Config config = getConfigOptional().get();
            File p12 = createEmptyP12File(config.getConfigurationDirectory());
            setP12File(p12);
            config.set(Config.Property.p12_file, p12.getAbsolutePath());
            config.save();
        }
        setSecurityDevice(initSecurityDevice(true, false, null));

        return super.doGetCsr_tokenBinding(tokenBindingVerifierString, tokenBindingChallengeDigestAlgorithm, commonName,
                accountId, pinString, registrationStepListener);
    }

    /**
     * Returns true for every OS and JVM architecture, so TokenConfigLoader never filters this
     * token out.
     */
    @Override
    public boolean isSuitableForOs(OS os, JvmArc jvmArc) {
        return true;
    }

    /**
     * When the loaded configuration enables isThrowInitializationException, initialization fails
     * before any device is created; a configuration that cannot be loaded counts as disabled.
     */
    private void optionallyThrowSyntheticError() throws DeviceInitializationFailedException {
        boolean throwsSyntheticError = getConfigOptional().map(Config::isThrowInitializationException).orElse(false);

        if (throwsSyntheticError) {
            throw new DeviceInitializationFailedException();
        }
    }

    /**
     * Follows the configuration's simulated PIN caching flag; false when the configuration cannot
     * be loaded.
     */
    @Override
    public boolean supportsPinCaching() {
        return getConfigOptional().map(Config::isSimulatedPinCachingSupport).orElse(false);
    }

    @Override
    public String getUniqueIdentifier() {
        return signCertHash;
    }

    /**
     * Loads the configuration afresh on each call; the two load failures are logged and become an
     * empty Optional so callers fall back to their defaults.
     */
    private Optional<Config> getConfigOptional() {
        try {
            return Optional.of(Config.loadConfiguration());
        } catch (ConfigNotFoundException | FailedToLoadConfigurationException e) {
            log.error("Fehler beim Laden der Konfiguration", e);
            return Optional.empty();
        }
    }
}
