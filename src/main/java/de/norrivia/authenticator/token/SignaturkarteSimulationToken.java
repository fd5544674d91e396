/*
 * Simulates a signature card by backing each security device with an ExternalTokenEmulator over
 * the P12 file named in the configuration, in place of the driver-based access of
 * SignaturkarteToken. Opening, initializing and creating a device all build a fresh emulator and
 * store it as the token's current device. The PIN-requirement queries and the certificate check
 * then read that current device. Each emulator receives the needsPinDialog mode and getPin as its
 * PIN source; getPin asks through a JavaFX dialog and keeps the answer for three seconds.
 * createCSR saves the file path into the configuration, opens an emulator, picks one of three CSR
 * routines from the request data, and updates the PIN error counter from the outcome.
 */
package de.norrivia.authenticator.token;

import de.norrivia.authenticator.conf.Config;
import de.norrivia.authenticator.conf.ConfigNotFoundException;
import de.norrivia.authenticator.conf.FailedToLoadConfigurationException;
import de.norrivia.authenticator.crypto.EsiclCSRInfo;
import de.norrivia.authenticator.crypto.exceptions.CertificateSigningRequestGenerationFailedException;
import de.norrivia.authenticator.crypto.exceptions.CommonNameInvalidException;
import de.norrivia.authenticator.token.exceptions.DeviceInitializationFailedException;
import de.norrivia.authenticator.util.ThreadHelper;
import de.norrivia.client.shared.RegistrationInfo;
import de.norrivia.client.shared.RegistrationStepListener;
import de.norrivia.client.shared.SecurityDevice;
import de.norrivia.client.shared.TokenParamSpec;
import de.norrivia.client.shared.exceptions.PinErrorException;
import de.norrivia.client.shared.exceptions.SecurityDeviceException;
import de.norrivia.test.client.shared.ExternalTokenEmulator;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import javafx.scene.control.TextInputDialog;
import javafx.scene.image.Image;
import javafx.stage.Stage;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hard-Token-Implementierung fuer Signaturkarte-Simulation.
 */
public class SignaturkarteSimulationToken extends SignaturkarteToken {

    private static final Logger log = LoggerFactory.getLogger(SignaturkarteSimulationToken.class);
    public static final String NAME = "SIGNATURKARTE_SIMULATION";

    /**
     * Mode passed unchanged to each ExternalTokenEmulator this token creates.
     */
    private final int needsPinDialog;
    private final Config config;
    /**
     * PIN last typed into the dialog, reused by getPin while set; null means the next getPin call
     * shows the dialog again.
     */
    private char[] lastPin;

    public SignaturkarteSimulationToken(String description, String displayType, int needsPinDialog, Config config) {
        // Passes no driver configuration; devices of this token come from the emulator, not from a
        // card driver.
        super("SIGNATURKARTE", NAME, description, null, displayType);
        this.needsPinDialog = needsPinDialog;
        this.config = config;
    }


    @Override
    public SecurityDevice[] openSecurityDevice(TokenParamSpec[] tokenParamSpec) throws SecurityDeviceException {
        // Skips the superclass path through SecurityDeviceFactory and its single-thread wrapping;
        // the parameters are ignored and a new emulator replaces any current device.
        return createSecurityDevice(tokenParamSpec);
    }

    @Override
    public SecurityDevice initSecurityDevice(boolean create, boolean reset, byte[] certHash) throws DeviceInitializationFailedException, SecurityDeviceException {
        // May abort before any device is built when the loaded configuration asks for a synthetic
        // initialization failure; the create, reset and certHash arguments have no effect.
        optionallyThrowSyntheticError();
        setSecurityDevice(this.createSecurityDevice(null)[0]);
        return getSecurityDevice();
    }

    @Override
    public SecurityDevice[] createSecurityDevice(TokenParamSpec[] tokenParamSpec) {
        log.info("Security Device wird geoeffnet: " + getP12File());
        // A new emulator on every call, built from the absolute path of the file; getPin is passed
        // as a method reference, so no dialog is shown here, only when the emulator calls it.
        setSecurityDevice(new ExternalTokenEmulator(getP12File().getAbsolutePath(), needsPinDialog, this::getPin));
        SecurityDevice[] sd = new SecurityDevice[1];
        sd[0] = getSecurityDevice();
        return sd;
    }

    @Override
    protected SecurityDevice createSecurityDevice_internal() {
        return this.createSecurityDevice(null)[0];
    }

    @Override
    public String getUniqueIdentifier() {
        // Identity is the file path, so two simulation tokens on the same file yield the same
        // identifier.
        return getP12File().getAbsolutePath();
    }

    @Override
    public Image getImage() {
        return null;
    }

    @Override
    public Boolean checkNorriviaCertificateExists(char[] pin) {
        boolean norriviaCertificatePresent = true;

        try {
            // Reading the encryption certificate with the given PIN serves as the presence test:
            // success returns true and clears the PIN error counter.
            setSecurityDevice(initSecurityDevice(false, false, null));
            getSecurityDevice().getEncrCert(new String(pin));
            resetPinErrorCounter();
        } catch (PinErrorException pee) {
            // Only a PIN failure raises the error counter; any caught failure, PIN or otherwise,
            // is reported as no certificate present.
            incPinErrorCounter();
            log.error("Es existieren noch keine Norrivia Zertifikate auf dem Device: " + pee.getMessage(), pee);
            norriviaCertificatePresent = false;
        } catch (SecurityDeviceException e) {
            log.error("Es existieren noch keine Norrivia Zertifikate auf dem Device: " + e.getMessage(), e);
            norriviaCertificatePresent = false;
        }
        return norriviaCertificatePresent;
    }

    private char[] getPin() {
        // A cached PIN is returned at once without asking again.
        if (lastPin == null) {
            // The dialog is created and shown inside the callback given to
            // ThreadHelper.platformAwait; the callback's return value, the typed text or null,
            // becomes pin.
            String pin = ThreadHelper.<String>platformAwait(() -> {
                TextInputDialog textInputDialog = new TextInputDialog();
                textInputDialog.setTitle("Simulierte Signaturkarte");
                textInputDialog.setHeaderText(null);
                textInputDialog.setContentText("PIN:");
                textInputDialog.setWidth(420);

                // always on top ...
                Stage stage = (Stage) textInputDialog.getDialogPane().getScene().getWindow();
                // Keeping the dialog's Stage on top and in front stops the PIN prompt from opening
                // behind other windows.
                stage.setAlwaysOnTop(true);
                stage.toFront();

                // Cancelling or closing the dialog yields an empty Optional, mapped to null.
                return textInputDialog.showAndWait().orElse(null);
            });
            if (pin == null) {
                // Nothing is cached after a cancel, so the next request shows the dialog again.
                return null;
            }
            // Cached for 3000 ms: a one-shot Timer task clears the field, so emulator requests in
            // quick succession share one prompt, while a request three seconds later asks again.
            lastPin = pin.toCharArray();

            // PIN nach kurzer Zeit wieder vergessen
            new Timer().schedule(
                    new TimerTask() {
                        @Override
                        public void run() {
                            lastPin = null;
                        }
                    },
                    3000
            );
        }

        return lastPin;
    }

    protected File getP12File() {
        // Reads the file from the config given at construction, not from the config argument of
        // createCSR.
        return config.getP12File();
    }


    @Override
    public RegistrationInfo createCSR(final char[] pin, final EsiclCSRInfo csrInfo, final Config config,
                                      final RegistrationStepListener registrationStepListener)
            throws CertificateSigningRequestGenerationFailedException {

        try {
            log.info("Certificate Signing Request fuer Signaturkartensimulation wird erstellt.");

            // The path is written into the config argument and saved before the device is opened.
            config.set(Config.Property.p12_file, getP12File().getAbsolutePath());
            config.save();
            createSecurityDevice(null);

            String pinString = new String(pin);

            RegistrationInfo reginfo;
            // No csrInfo gives a PIN-only request; with csrInfo, token binding uses the verifier
            // and digest algorithm, otherwise activation code and id. For example, csrInfo with
            // isTokenBinding() true and a common name set goes to doGetCsr_tokenBinding.
            if (csrInfo == null) {
                reginfo = doGetCsr2(pinString, registrationStepListener);
            } else {
                String activationCode = csrInfo.getActivationCode();
                String activationId = csrInfo.getActivationId();
                String commonName = csrInfo.getCommonName();
                // An empty or null common name stops the request; the exception is caught below
                // and wrapped in CertificateSigningRequestGenerationFailedException like any other
                // failure.
                if (StringUtils.isEmpty(commonName)) {
                    throw new CommonNameInvalidException();
                }
                String accountId = csrInfo.getAccountId();
                String tokenBindingVerifier = csrInfo.getTokenBindingVerifier();
                String tokenBindingChallengeDigestAlgorithm = csrInfo.getTokenBindingChallengeDigestAlgorithm();
                dumbCsrInfo(csrInfo);
                if (csrInfo.isTokenBinding()) {
                    reginfo = doGetCsr_tokenBinding(tokenBindingVerifier, tokenBindingChallengeDigestAlgorithm, commonName, accountId, pinString, registrationStepListener);
                } else {
                    reginfo = doGetCsr(activationCode, activationId, commonName, accountId, pinString, registrationStepListener);
                }
            }

            log.info("Certificate Signing Request wurde erstellt.");

            // Release and counter reset happen only after a successful request.
            releaseSecurityDevice();
            resetPinErrorCounter();

            return reginfo;

        } catch (PinErrorException pee) {
            // PIN failures also raise the error counter before being wrapped.
            incPinErrorCounter();
            throw new CertificateSigningRequestGenerationFailedException(pee);

        } catch (Exception e) {
            throw new CertificateSigningRequestGenerationFailedException(e);
        }

    }

    @Override
    public boolean isSuitableForOs(final OS os, final JvmArc jvmArc) {
        // Always true: this token loads no driver library, so no OS or JVM check applies.
        return true;
    }

    private void optionallyThrowSyntheticError() throws DeviceInitializationFailedException {
        try {
            // The configuration is loaded again on each call, so a changed flag takes effect on
            // the next initialization; if loading fails the stack trace is printed and
            // initialization goes on.
            if (Config.loadConfiguration().isThrowInitializationException()) {
                throw new DeviceInitializationFailedException();
            }
        } catch (ConfigNotFoundException | FailedToLoadConfigurationException e) {
            e.printStackTrace();
        }
    }


    @Override
    public boolean requiresPinField() {
        // Reads the mode from the current device, so a device must have been created first. The
        // three queries treat the value as flags, 1 signature, 2 decryption, 3 both: a mode of 2
        // gives true here, true for decryption and false for signature.
        return this.getSecurityDevice().needsPinDialog() > 0;
    }

    @Override
    public boolean requiresPinFieldForDecryption() {
        return this.getSecurityDevice().needsPinDialog() == 2 || this.getSecurityDevice().needsPinDialog() == 3;
    }

    @Override
    public boolean requiresPinFieldForSignature() {
        return this.getSecurityDevice().needsPinDialog() == 1 || this.getSecurityDevice().needsPinDialog() == 3;
    }

}
