package de.norrivia.authenticator.domain.usecases.registrierung;

import de.codecentric.messages.Displayable;
import de.codecentric.messages.Messages;
import de.norrivia.authenticator.conf.BaseConfiguration;
import de.norrivia.authenticator.conf.NorriviaReturnCode;
import de.norrivia.authenticator.crypto.EsiclCSRInfo;
import de.norrivia.authenticator.crypto.exceptions.CertificateSigningRequestGenerationFailedException;
import de.norrivia.authenticator.domain.configuration.AuthenticatorConfiguration;
import de.norrivia.authenticator.domain.elsteronlineportal.NorriviaOnlinePortal;
import de.norrivia.authenticator.domain.usecases.AbstractUseCase;
import de.norrivia.authenticator.domain.usecases.AwaitUseCaseTerminationUtil;
import de.norrivia.authenticator.domain.usecases.LoginDataBuilder;
import de.norrivia.authenticator.domain.usecases.UseCaseCancelledByUserPressedCancelButtonException;
import de.norrivia.authenticator.domain.usecases.UseCaseCancelledByUserStartingNewNorriviaOnlinePortalUseCaseException;
import de.norrivia.authenticator.domain.usecases.UseCaseResult;
import de.norrivia.authenticator.domain.usecases.UseCaseTimeoutException;
import de.norrivia.authenticator.domain.usecases.autosubmitformpage.AutoSubmitFormHtmlPage;
import de.norrivia.authenticator.domain.usecases.autosubmitformpage.AutoSubmitFormHtmlPageFactory;
import de.norrivia.authenticator.domain.valueobjects.NorriviaOnlinePortalUrl;
import de.norrivia.authenticator.domain.valueobjects.LoginRequest;
import de.norrivia.authenticator.javafx.ui.ScreenSpec;
import de.norrivia.authenticator.server.exceptions.ActionIsDeprecatedException;
import de.norrivia.authenticator.server.exceptions.GeneralErrorException;
import de.norrivia.authenticator.token.Token;
import de.norrivia.authenticator.utils.DetectTokenSerialnumbers;
import de.norrivia.client.shared.GenericSecurityDevice;
import de.norrivia.client.shared.RegistrationInfo;
import de.norrivia.client.shared.RegistrationStepListener;
import de.norrivia.client.shared.exceptions.SecurityDeviceException;
import de.norrivia.portal.RequestToken;
import de.norrivia.portal.exceptions.PortalException;

import iaik.asn1.CodingException;
import iaik.cms.CMSException;
import iaik.pkcs.pkcs10.CertificateRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidParameterSpecException;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BeantrageZertifikateUseCase extends AbstractUseCase<LoginRequest> {
    /**
     * This is the token the requests are generated on and the certificates are saved to. The
     * applicability, deprecation and existence checks read the configured current token instead.
     */
    private final Token token;
    private final NorriviaOnlinePortal norriviaOnlinePortal;
    private final RequestToken requestToken;
    private final NorriviaOnlinePortalUrl norriviaOnlinePortalUrl;
    /**
     * Step III and wrongtoken write to this result, and awaitResult reads from it, so they must
     * all use this one instance.
     */
    private final UseCaseResult<LoginRequest> useCaseResult;

    private static final Logger logger = LoggerFactory.getLogger(BeantrageZertifikateUseCase.class);

    public BeantrageZertifikateUseCase(Token token, NorriviaOnlinePortal norriviaOnlinePortal, RequestToken requestToken, NorriviaOnlinePortalUrl norriviaOnlinePortalUrl) {
        this.token = token;
        this.norriviaOnlinePortal = norriviaOnlinePortal;
        this.requestToken = requestToken;
        this.norriviaOnlinePortalUrl = norriviaOnlinePortalUrl;
        // Fetched once at construction, so the writer and the reader share the same result object.
        this.useCaseResult = getUseCaseResult();
    }

    @Override
    public String getUseCaseName() {
        return "Zertifikatsbeantragung";
    }

    /**
     * Step I for certificate creation:
     * 1. generation of key pairs one for digital signature, one for key encryption
     * 2. generation of requests in pkcs10 format
     *
     * @param pin              Benutzer-pin, mit dem der Token genutzt wird
     * @param aktivierungsId   Die Aktivierungs-Id des Elsterkontos
     * @param aktivierungsCode Der Norrivia-Aktivierungs-Code
     * @param stepListener     Listener für die einzelnen Schritte, darf null sein
     * @return requestinfo
     */
    public RegistrationInfo erzeugeSchluessel(char[] pin, String aktivierungsId, String aktivierungsCode, BeantrageZertifikateStepListener stepListener) {

        // The request info carries both activation values, and token.createCSR performs the key
        // generation and request creation.
        EsiclCSRInfo csrInfo = new EsiclCSRInfo();
        csrInfo.setActivationCode(aktivierungsCode);
        csrInfo.setActivationId(aktivierungsId);

        // The activation ID also serves as the account ID and the common name of the requests.
        csrInfo.setAccountId(aktivierungsId);
        csrInfo.setCommonName(aktivierungsId);

        // A null stepListener is allowed, because the adapter checks for null on every event.
        RegistrationStepListener listener = registrationStepListener(stepListener);

        return token.createCSR(pin, csrInfo, BaseConfiguration.getConfig(), listener);

    }

    /**
     * Step I for certificate creation with tokenbinding:
     * generation of requests in pkcs10 format
     *
     * @param pin          Benutzer-pin, mit dem der Token genutzt wird
     * @param stepListener Listener für die einzelnen Schritte, darf null sein
     * @return requestinfo
     */
    public RegistrationInfo erzeugeSchluessel_tokenBinding(char[] pin, BeantrageZertifikateStepListener stepListener) {
        // Token binding uses no activation data, so both activation fields are null.
        EsiclCSRInfo csrInfo = new EsiclCSRInfo();
        csrInfo.setActivationCode(null);
        csrInfo.setActivationId(null);

        // These fixed account ID and common name values take the place of the activation ID used
        // in erzeugeSchluessel.
        csrInfo.setAccountId("10000000000");
        csrInfo.setCommonName("0000000000");
        // The verifier and the digest algorithm come from the use case parameters. They are stored
        // in csrInfo and also passed to the token directly.
        String tokenBindingVerifier = getUseCaseParameterAdapter().getTokenBindingVerifier().asString();
        csrInfo.setTokenBindingVerifier(tokenBindingVerifier);
        String digestAlgorithm = getUseCaseParameterAdapter().getAlgorithmId().asString();
        csrInfo.setTokenBindingChallengeDigestAlgorithm(digestAlgorithm);

        RegistrationStepListener listener = registrationStepListener(stepListener);

        try {

            // Only the common name and the account ID are read back from csrInfo. The char[] PIN
            // is turned into a String for this call.
            return token.doGetCsr_tokenBinding(tokenBindingVerifier, digestAlgorithm, csrInfo.getCommonName(), csrInfo.getAccountId(), new String(pin), listener);
        } catch (SecurityDeviceException | IOException e) {
            // Both checked failures are wrapped in
            // CertificateSigningRequestGenerationFailedException, so callers see one exception
            // type.
            throw new CertificateSigningRequestGenerationFailedException(e);
        }


    }

    /**
     * Step II of certificate creation:
     * 1. request trusted random from norrivia online portal
     * 2. calculate mac on aktivierungsid and trusted random
     * 3. send activation id, trusted random and generated mac to norrivia online portal for validation
     *
     * @param aktivierungsId   Aktivierungs-ID
     * @param aktivierungsCode Aktivierungs-Code
     * @throws PortalException bei Problemen mit NorriviaOnlinePortal
     */
    public void pruefeAktivierungsdaten(String aktivierungsId, String aktivierungsCode) throws PortalException {

        // holen der Zufallszahl, berechnen der MAC über die aktivierungsid
        // und übermitteln der Werte an den Server / NORRIVIA.

        String trustedRandom = norriviaOnlinePortal.getRandom(norriviaOnlinePortalUrl, requestToken);

        // calculateMac signals failure by returning null rather than by throwing.
        byte[] mac = calculateMac(aktivierungsId, aktivierungsCode, trustedRandom);

        // A null MAC aborts the step with GeneralErrorException before anything is sent to the
        // portal.
        if (mac == null) {
            throw new GeneralErrorException();
        }
        logger.debug("Vom Authenticator berechnete MAC " + Arrays.toString(mac));

        // A rejection by the portal is logged and then rethrown unchanged, so the caller still
        // receives the original PortalException.
        try {
            norriviaOnlinePortal.pruefeAktivierungsdaten(aktivierungsId, trustedRandom, mac, norriviaOnlinePortalUrl, requestToken);
        } catch (PortalException e) {
            logger.error("Die Überprüfung der Aktivierungsdaten ergibt einen Fehler: " + e.getMessage(), e);
            throw e;
        }
    }

    @SuppressWarnings("SameParameterValue")
    public static byte[] calculateMac(String aktivierungsId, String aktivierungsCode, String trustedRandom) {

        // The MAC input is the UTF-8 bytes of the activation ID followed by the Base64-decoded
        // random. For example, ID "AB" with random "AQI=" gives the bytes 0x41 0x42 0x01 0x02.
        ByteArrayOutputStream dataToCalculateMac = new ByteArrayOutputStream();
        try {
            dataToCalculateMac.write(aktivierungsId.getBytes(StandardCharsets.UTF_8));
            // Invalid Base64 makes the decoder throw IllegalArgumentException, which this block
            // does not catch, so it propagates to the caller.
            dataToCalculateMac.write(Base64.getDecoder().decode(trustedRandom));
        } catch (IOException e) {
            logger.error("Could not prepare MAC data: " + e.getMessage(), e);
            // A write failure is logged and mapped to null, the same signal used for a crypto
            // failure below.
            return null;
        }

        try {
            // The activation code and the activation ID are passed along with the data, and
            // whatever the call returns becomes the MAC.
            byte[] mac = GenericSecurityDevice.generateCMSAuthenticatedData(dataToCalculateMac.toByteArray(), aktivierungsCode, aktivierungsId);
            return mac;
        } catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException | InvalidParameterSpecException | CodingException | CMSException e) {
            logger.error("Could not calculate MAC: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * Step III with use of token binding:
     * 1. request client certificates (authentication, signing and encryption) from online norrivia portal
     * 2. save the certificates to token
     * 3. prepare login request for saml token
     *
     * @param pin     Benutzer-pin, mit dem der Token genutzt wird
     * @param request requests
     */
    public void beantrageZertifikateUndErstmaligerLogin(char[] pin, RegistrationInfo request) {

        List<byte[]> certificateRequests = request.getCertificateRequestList().stream().map(CertificateRequest::toByteArray).toList();

        // The portal takes the request list and the detected token serial numbers, and returns all
        // certificates as a single byte array.
        byte[] certficatesFromWiesel = norriviaOnlinePortal.beantrageZertifikate_tokenBinding(
                norriviaOnlinePortalUrl,
                requestToken,
                certificateRequests,
                DetectTokenSerialnumbers.getTokenSerialnumbers());

        logger.debug("BeantrageZertifikateUseCase: SaveCertificates ...");

        try {
            // Saving waits one second. An interrupt ends the wait early and is swallowed, which
            // clears the thread's interrupt status, and the save still runs.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            //ignore
        }

        // The certificates are written to this.token and unlocked with the same PIN used in step
        // I.
        token.saveCertificates(certficatesFromWiesel, pin);

        logger.debug("BeantrageZertifikateUseCase: Prepare login request ...");
        // The builder gets the configured current token, not this.token, so both must refer to the
        // same device for the login to match.
        LoginDataBuilder loginDataBuilder = new LoginDataBuilder(norriviaOnlinePortal, AuthenticatorConfiguration.getOldConfig().getCurrentToken());
        LoginRequest loginRequest = loginDataBuilder.buildLoginRequest(norriviaOnlinePortalUrl, requestToken, pin,
                DetectTokenSerialnumbers.getTokenSerialnumbers());

        logger.debug("BeantrageZertifikateUseCase: Use case finished, set result ...");
        // Hands the login request to useCaseResult, from which awaitResult retrieves it.
        useCaseResult.setFinished(loginRequest);
    }

    /**
     * Step III of certificates creation:
     * 1. request client certificates (authentication, signing and encryption) from online norrivia portal
     * 2. save the certificates to token
     * 3. prepare login request for saml token
     *
     * @param pin          Benutzer-pin, mit dem der Token genutzt wird
     * @param aktivierungsId Norrivia-Kontonummer
     * @param requests     requests
     */
    public void beantrageZertifikateUndErstmaligerLogin(char[] pin, String aktivierungsId, RegistrationInfo requests) {
        logger.debug("BeantrageZertifikateUseCase: BeantrageZertifikate from EOP and Wiesel ...");
        // Unlike the token-binding overload, this one sends the activation ID and the raw
        // registration data instead of a list of serialized requests.
        byte[] certficatesFromWiesel = norriviaOnlinePortal.beantrageZertifikate(norriviaOnlinePortalUrl, requestToken, aktivierungsId, requests.getRegistrationData(), DetectTokenSerialnumbers.getTokenSerialnumbers());
        logger.debug("BeantrageZertifikateUseCase: SaveCertificates ...");

        try {
            // This is the same one-second wait as in the other overload, and an interrupt is
            // swallowed in the same way.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            //ignore
        }

        token.saveCertificates(certficatesFromWiesel, pin);

        logger.debug("BeantrageZertifikateUseCase: Prepare login request ...");
        LoginDataBuilder loginDataBuilder = new LoginDataBuilder(norriviaOnlinePortal, AuthenticatorConfiguration.getOldConfig().getCurrentToken());
        LoginRequest loginRequest = loginDataBuilder.buildLoginRequest(norriviaOnlinePortalUrl, requestToken, pin, DetectTokenSerialnumbers.getTokenSerialnumbers());

        logger.debug("BeantrageZertifikateUseCase: Use case finished, set result ...");
        useCaseResult.setFinished(loginRequest);
    }

    @Override
    public AutoSubmitFormHtmlPage awaitResult() throws UseCaseTimeoutException, UseCaseCancelledByUserPressedCancelButtonException, UseCaseCancelledByUserStartingNewNorriviaOnlinePortalUseCaseException {
        // Waits until a step III method has set the login request. Timeout and cancellation
        // surface as the exceptions declared on this method.
        LoginRequest loginRequest = AwaitUseCaseTerminationUtil.awaitUseCaseTerminationByRetrievingValue(this.getClass(), useCaseResult);

        JSONObject jsonObject = loginRequest.getJsonObject();

        // The login request's JSON is posted to the portal URL's JSON submit address through a
        // self-submitting page.
        AutoSubmitFormHtmlPage autoSubmitFormHtmlPage = AutoSubmitFormHtmlPageFactory.createAutoSubmitFormHtmlPage(norriviaOnlinePortalUrl.asJsonSubmitUrl(), jsonObject);

        return autoSubmitFormHtmlPage;
    }

    @Override
    public boolean requiresConfiguredToken() {
        return true;
    }

    /**
     * Es wird überprüft ob bereits NORRIVIA Zertifikate im SUT liegen.
     *
     * @param pin TokenPIN der Signaturzertifikate im SUT
     * @return True wenn vorhanden
     */
    public Boolean pruefeObNorriviaZertifkateExistieren(char[] pin) {
        // This local variable shadows the field, so the check runs against the configured current
        // token.
        final Token token = AuthenticatorConfiguration.getOldConfig().getCurrentToken();
        return token.checkNorriviaCertificateExists(pin);
    }


    @Override
    public boolean isApplicableForCurrentToken() {
        final Token currentToken = AuthenticatorConfiguration.getOldConfig().getCurrentToken();
        // The token type must equal one of these two strings exactly, and the comparison is
        // case-sensitive. Any other type makes the use case not applicable.
        return Arrays.asList("ELSTERSOFTTOKEN", "ELSTERHARDTOKEN").contains(currentToken.getType());
    }

    @Override
    public void wrongtoken() {
        // Forwards the wrong-token signal to the shared result that awaitResult is waiting on.
        useCaseResult.setwrongTokenAction();
    }

    @Override
    public void decryptFailed() {

    }

    @Override
    public void checkIsDepricated() {
        // Throws only if the current token is marked deprecated, and then uses the
        // ACTION_IS_DEPRECATED code. Otherwise it returns normally.
        if (AuthenticatorConfiguration.getOldConfig().getCurrentToken().isDeprecated()) {
            NorriviaReturnCode returnCode = NorriviaReturnCode.ACTION_IS_DEPRECATED;
            throw new ActionIsDeprecatedException(Messages.get().m_beantrageZertifikateMitSUT(), returnCode);
        }
    }

    @Override
    public ScreenSpec getScreenSpec() {
        return ScreenSpec.REQUEST_CERTS;
    }

    /**
     * These are the step events shown to the UI, one for each key-pair generation and one for
     * request generation.
     */
    public enum BeantrageZertifikateStepEvent implements Displayable {
        ERZEUGE_SCHLUESSELPAAR_DIGITAL_SIGNATURE,
        ERZEUGE_SCHLUESSELPAAR_KEY_ENCRYPTION,
        ERZEUGE_PKCS10_REQUESTS;
    }

    public interface BeantrageZertifikateStepListener {
        void onStep(BeantrageZertifikateStepEvent evt);
    }

    protected static RegistrationStepListener registrationStepListener(BeantrageZertifikateStepListener stepListener) {
        // The null check runs on every event, so a null stepListener yields an adapter that
        // ignores everything.
        RegistrationStepListener listener = evt -> {
            if (stepListener != null) {
                switch (evt) {
                    case GENKEYPAIR_DIGITAL_SIGNATURE: {
                        stepListener.onStep(BeantrageZertifikateStepEvent.ERZEUGE_SCHLUESSELPAAR_DIGITAL_SIGNATURE);
                        break;
                    }
                    case GENKEYPAIR_KEY_ENCRYPTION: {
                        stepListener.onStep(BeantrageZertifikateStepEvent.ERZEUGE_SCHLUESSELPAAR_KEY_ENCRYPTION);
                        break;
                    }
                    case GENERATE_PKCS10_REQUESTS: {
                        stepListener.onStep(BeantrageZertifikateStepEvent.ERZEUGE_PKCS10_REQUESTS);
                        break;
                    }
                    // Registration events other than these three are dropped without notifying the
                    // listener.
                    default:
                        break;
                }
            }
        };
        return listener;
    }

}
