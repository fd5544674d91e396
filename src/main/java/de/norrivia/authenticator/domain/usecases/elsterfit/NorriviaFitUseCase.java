/*
 * Runs a sequence of token self-tests and reports success or failure through a shared
 * UseCaseResult. The caller drives each step with the PIN. The steps sign a random challenge,
 * encrypt fixed test bytes to the token's encryption certificate and decrypt them on the token,
 * and sign a sample XML that is then uploaded to the online portal. beendenNachTesterfolg marks
 * the use case finished. A signing failure in any step marks the result failed before the
 * exception is rethrown. awaitResult only waits for the result and produces no page.
 */
package de.norrivia.authenticator.domain.usecases.elsterfit;

import de.norrivia.authenticator.crypto.exceptions.SignFailedException;
import de.norrivia.authenticator.domain.configuration.AuthenticatorConfiguration;
import de.norrivia.authenticator.domain.elsteronlineportal.NorriviaOnlinePortal;
import de.norrivia.authenticator.domain.usecases.AbstractUseCase;
import de.norrivia.authenticator.domain.usecases.AwaitUseCaseTerminationUtil;
import de.norrivia.authenticator.domain.usecases.UseCaseCancelledByUserPressedCancelButtonException;
import de.norrivia.authenticator.domain.usecases.UseCaseCancelledByUserStartingNewNorriviaOnlinePortalUseCaseException;
import de.norrivia.authenticator.domain.usecases.UseCaseResult;
import de.norrivia.authenticator.domain.usecases.UseCaseTimeoutException;
import de.norrivia.authenticator.domain.usecases.autosubmitformpage.AutoSubmitFormHtmlPage;
import de.norrivia.authenticator.domain.valueobjects.NorriviaOnlinePortalUrl;
import de.norrivia.authenticator.domain.valueobjects.Nothing;
import de.norrivia.authenticator.javafx.ui.ScreenSpec;
import de.norrivia.authenticator.server.exceptions.NorriviaFitSignatureFailedException;
import de.norrivia.authenticator.token.Token;
import de.norrivia.authenticator.util.ThrowingBiFunction;
import de.norrivia.authenticator.utils.IOUtils;
import de.norrivia.client.shared.Constants;
import de.norrivia.client.shared.GenericSecurityDevice;
import de.norrivia.portal.RequestToken;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * NorriviaFit-Use-Case.
 *
 */
public class NorriviaFitUseCase extends AbstractUseCase<Nothing> {

    private final static Logger LOGGER = LoggerFactory.getLogger(NorriviaFitUseCase.class);

    private final Token token;
    private final NorriviaOnlinePortal norriviaOnlinePortal;
    private final RequestToken requestToken;
    private final NorriviaOnlinePortalUrl norriviaOnlinePortalUrl;

    private final UseCaseResult<Nothing> useCaseResult;

    /**
     * Not final, so the encryption used by entschluesseleTestdaten can be swapped out; by default
     * it encrypts with the legacy RSA algorithm for the given certificate chain.
     */
    private ThrowingBiFunction<byte[], X509Certificate[], byte[], GeneralSecurityException> testEncryption =
    		(plainBytes, certChain) -> GenericSecurityDevice.encrypt(plainBytes, certChain, Constants.RSA_LEGACY_ENC_ALGORITHM);

    /**
     * Fixed 16-byte plaintext that entschluesseleTestdaten encrypts and then has the token
     * decrypt.
     */
    private static final byte[] TEST_BYTES =
            new byte[] { 0x01, 0x01, 0x01, 0x01, 0x01, 0x01, 0x01, 0x01, 0x02, 0x02, 0x02, 0x02, 0x02, 0x02, 0x02, 0x02 };

    public NorriviaFitUseCase(final Token token,
            final NorriviaOnlinePortal norriviaOnlinePortal,
            final RequestToken requestToken,
            final NorriviaOnlinePortalUrl norriviaOnlinePortalUrl) {
        this.token = token;
        this.norriviaOnlinePortal = norriviaOnlinePortal;
        this.requestToken = requestToken;
        this.norriviaOnlinePortalUrl = norriviaOnlinePortalUrl;

        // Kept so that beendenNachTesterfolg, wrongtoken and awaitResult share one result object.
        this.useCaseResult = getUseCaseResult();
    }
    
    /**
     * Signs 64 fresh random bytes with the PIN. The signature is discarded, so the step passes
     * whenever sign returns without throwing.
     */
    public void signiereChallenge(char[] pin) {
        LOGGER.info("Zufallszahl wird erzeugt."); //$NON-NLS-1$
        try {
            SecureRandom sr = new SecureRandom();
            int numBytes = 64;
            final byte[] challenge = new byte[numBytes];
            sr.nextBytes(challenge);
            token.sign(challenge, pin);
        } catch (SignFailedException ex) {
            LOGGER.error("Sign failed: " + ex.getLocalizedMessage()); //$NON-NLS-1$
            // The failure is recorded in the result before rethrowing, so the waiting side sees
            // NorriviaFitSignatureFailedException while the direct caller gets the original
            // exception wrapped in a new SignFailedException.
            getUseCaseResult().setFailed(new NorriviaFitSignatureFailedException());
            throw new SignFailedException(ex);
        }
    }
    
    @Override
    public void checkIsDepricated() {
        // NORRIVIA-fit is never deprecated.
    }
    
    @Override
    public ScreenSpec getScreenSpec() {
        return ScreenSpec.NORRIVIA_FIT;
    }

    /**
     * Encrypts TEST_BYTES to the token's own encryption certificate and has the token decrypt them
     * with the PIN. The decrypted bytes are not used, so success means decrypt threw nothing. Only
     * SignFailedException is caught, so a GeneralSecurityException from the encryption propagates
     * without marking the result failed.
     */
    public void entschluesseleTestdaten(char[] pin) throws GeneralSecurityException {
        try {
        	// The certificate lookup takes the PIN as a String, unlike the other token calls,
        	// which take the char array.
        	final X509Certificate cert = token.getEncryptionX509Certificate(new String(pin));
        	byte[] encryptedData = testEncryption.apply(TEST_BYTES, new X509Certificate[] { cert });
            token.decrypt(encryptedData, pin);
        } catch (SignFailedException ex) {
            LOGGER.error("Sign failed: " + ex.getLocalizedMessage()); //$NON-NLS-1$
            getUseCaseResult().setFailed(new NorriviaFitSignatureFailedException());
            throw new SignFailedException(ex);
        }
    }
    
    /**
     * Signs a sample XML bundled on the classpath and uploads the signed XML to the portal.
     * IOException and CertificateEncodingException propagate without marking the result failed.
     */
    public void signiereDummyNorriviaXml(char[] pin) throws IOException, CertificateEncodingException {
        try {
            // fetch an minimal sample NORRIVIA XML to sign
            byte[] xmlDataToSign = IOUtils.toByteArray(getClass().getResourceAsStream("/elsterfit/sample.xml")); //$NON-NLS-1$

            // sign it
            byte[] signedXml = token.signNorriviaXmlWithXmlResult(xmlDataToSign, pin);

            // upload for test
            norriviaOnlinePortal.norriviaFitNorriviaXmlTest(signedXml, norriviaOnlinePortalUrl, requestToken);
        } catch (SignFailedException ex) {
            LOGGER.error("Sign failed: " + ex.getLocalizedMessage()); //$NON-NLS-1$
            getUseCaseResult().setFailed(new NorriviaFitSignatureFailedException());
            throw new SignFailedException(ex);
        }
    }

    public void beendenNachTesterfolg() throws IOException, CertificateEncodingException {
        // This is the only success path in this class, so the caller must invoke it after the
        // tests pass.
        useCaseResult.setFinished(new Nothing());
    }

    @Override
    public AutoSubmitFormHtmlPage  awaitResult()
                    throws UseCaseTimeoutException, UseCaseCancelledByUserPressedCancelButtonException, UseCaseCancelledByUserStartingNewNorriviaOnlinePortalUseCaseException {

    	// The retrieved value is ignored and null is returned, so no auto-submit page follows this
    	// use case.
    	AwaitUseCaseTerminationUtil.awaitUseCaseTerminationByRetrievingValue(this.getClass(), useCaseResult);
        return null;
    }

    @Override
    public boolean requiresConfiguredToken() {
    		return true;
    }
    
    @Override
    public boolean isApplicableForCurrentToken() {
        final Token currentToken = AuthenticatorConfiguration.getOldConfig().getCurrentToken();
        // Returns true only for the exact type "EXTERNHARDTOKEN".
        return Collections.singletonList("EXTERNHARDTOKEN").contains(currentToken.getType()); //$NON-NLS-1$
    }

    @Override
    public boolean iconifyUiAfterSuccess() {
        // Returning false means the UI is not iconified after a successful run.
        return false;
    }

    @Override
    public void wrongtoken() {
    	useCaseResult.setwrongTokenAction();
    }
    
	@Override
	public void decryptFailed() {
			// Decryption failures are not handled here; entschluesseleTestdaten records its own
			// signing failures in the result.
			return;
	}

	@Override
	public String getUseCaseName() {
		return "NORRIVIA-fit";
	}
}
