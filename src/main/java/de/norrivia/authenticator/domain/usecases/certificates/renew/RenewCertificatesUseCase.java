/*
 * Renews a token's certificates in one flow and hands the outcome back as a login form. execute
 * builds a certificate signing request from the PIN, sends it with the request token to the online
 * portal, stores the returned certificates on the token, then builds a LoginRequest and stores it
 * in the shared UseCaseResult. awaitResult blocks on that same UseCaseResult from the caller's
 * side and turns the stored request into an auto-submitting page, so execute must set the result
 * before awaitResult can return a page. The deprecation and applicability checks read the
 * configured current token rather than the token passed in.
 */
package de.norrivia.authenticator.domain.usecases.certificates.renew;

import de.codecentric.messages.Messages;
import de.norrivia.authenticator.conf.NorriviaReturnCode;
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
import de.norrivia.authenticator.token.Token;
import de.norrivia.authenticator.utils.DetectTokenSerialnumbers;
import de.norrivia.client.shared.exceptions.PinIncorrectException;
import de.norrivia.client.shared.exceptions.PinLockedException;
import de.norrivia.portal.RequestToken;

import java.util.Arrays;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Erneuert Zertifikate. Speichert das Ergebnis (Login Request JSON) fuer den
 * Aufrufer zur Abholung.
 * 
 */
public class RenewCertificatesUseCase extends AbstractUseCase<LoginRequest>   {

    /**
     * Token for which the signing request is built and which receives the renewed certificates.
     */
    private final Token token;
    private final NorriviaOnlinePortal norriviaOnlinePortal;
    private final RequestToken requestToken;
    private final NorriviaOnlinePortalUrl norriviaOnlinePortalUrl;

    /**
     * Shared between the two sides: execute writes the finished LoginRequest here and awaitResult
     * reads it; wrongtoken also records its outcome here.
     */
    private final UseCaseResult<LoginRequest> useCaseResult;
    
    private final static Logger logger = LoggerFactory.getLogger(RenewCertificatesUseCase.class);

    public RenewCertificatesUseCase(final Token token,
            final NorriviaOnlinePortal norriviaOnlinePortal,
            final RequestToken requestToken,
            final NorriviaOnlinePortalUrl norriviaOnlinePortalUrl) {
        this.token = token;
        this.norriviaOnlinePortal = norriviaOnlinePortal;
        this.requestToken = requestToken;
        this.norriviaOnlinePortalUrl = norriviaOnlinePortalUrl;

        // Fetched once from the base class so that execute, wrongtoken and awaitResult all work on
        // the same result object.
        this.useCaseResult = getUseCaseResult();
    }

    @Override
    public void checkIsDepricated() {
    		// Checks the configured current token, not the token field; a deprecated token aborts
    		// the use case with ACTION_IS_DEPRECATED.
    		if (AuthenticatorConfiguration.getOldConfig().getCurrentToken().isDeprecated()){
			throw new ActionIsDeprecatedException(
					Messages.get().m_beantrageZertifikateMitSUT(),
					NorriviaReturnCode.ACTION_IS_DEPRECATED);
		}
    }
    
    @Override
    public ScreenSpec getScreenSpec() {
        return ScreenSpec.RENEW;
    }

    /**
     * The steps use the same PIN and must run in this order: the signing request must exist before
     * the portal call, and the returned certificates must be saved before the login request is
     * built. An exception from any step leaves the result unset by this method.
     */
    public void execute(char[] pin) throws CertificateSigningRequestGenerationFailedException,
    PinIncorrectException, PinLockedException, Exception {
        logger.debug("RenewCertificatesUseCase: Prepare Certificate Signing Request ..."); //$NON-NLS-1$
        final byte[] certificateSigningRequest = this.token
                        .createCertificateSigningRequest(pin);

        logger.debug("RenewCertificatesUseCase: Verlaengere Zertifikate an EOP ..."); //$NON-NLS-1$
        final byte[] certficatesFromWiesel = this.norriviaOnlinePortal
                .verlaengereZertifikate(this.norriviaOnlinePortalUrl,
                                this.requestToken,
                                certificateSigningRequest);

        logger.debug("RenewCertificatesUseCase: Speichere neue Zertifikate ..."); //$NON-NLS-1$
        // The PIN is passed again so the token can store the renewed certificates.
        token.saveCertificates(certficatesFromWiesel, pin);
        
        logger.debug("RenewCertificatesUseCase: Prepare Login Request ..."); //$NON-NLS-1$
        // The builder receives the configured current token rather than the token field, together
        // with the token serial numbers detected at this point.
        LoginDataBuilder loginDataBuilder = new LoginDataBuilder(norriviaOnlinePortal, AuthenticatorConfiguration.getOldConfig().getCurrentToken());
        final LoginRequest loginRequest = loginDataBuilder.buildLoginRequest(norriviaOnlinePortalUrl, requestToken, pin, DetectTokenSerialnumbers.getTokenSerialnumbers());
        logger.debug("BeantrageZertifikateUseCase: Use case finished, set result ..."); //$NON-NLS-1$
        // This is the only place where the use case completes successfully; awaitResult retrieves
        // this LoginRequest.
        useCaseResult.setFinished(loginRequest);
    }

  /**
   * Wartet auf das Ergebnis des Use Cases und erzeugt daraus ein HTML mit
   * auto-submittendem Login-Request Formular an die JSON-Submit-URL von EOP.
   *
   * @return AutoSubmitForm Erzeuger eines HTML mit auto-submittendem Login-Request Formular.
   * @throws UseCaseTimeoutException Zeitueberschreitung beim Warten auf das Ergebnis.
   * @throws UseCaseCancelledByUserPressedCancelButtonException Use Case wurde vom Benutzer abgebrochen.
   * @throws UseCaseCancelledByUserStartingNewNorriviaOnlinePortalUseCaseException Use Case wurde durch Start eines neuen Use Cases abgebrochen.
   */
    @Override
    public AutoSubmitFormHtmlPage  awaitResult()
                    throws UseCaseTimeoutException, UseCaseCancelledByUserPressedCancelButtonException, UseCaseCancelledByUserStartingNewNorriviaOnlinePortalUseCaseException {
        // The declared timeout and cancellation exceptions come only from this wait on the shared
        // result.
        final LoginRequest loginRequest = AwaitUseCaseTerminationUtil.awaitUseCaseTerminationByRetrievingValue(this.getClass(), useCaseResult);
        JSONObject jsonObject = loginRequest.getJsonObject();

        final AutoSubmitFormHtmlPage autoSubmitFormHtmlPage =
                        AutoSubmitFormHtmlPageFactory.createAutoSubmitFormHtmlPage(norriviaOnlinePortalUrl.asJsonSubmitUrl(), jsonObject);
        return autoSubmitFormHtmlPage;
    }

    @Override
    public boolean requiresConfiguredToken() {
    		return true;
    }
    
    @Override
    public boolean  isApplicableForCurrentToken() {
        final Token currentToken = AuthenticatorConfiguration.getOldConfig().getCurrentToken();
        // Returns true only when the type exactly equals one of the two listed strings; any other
        // type, including null, gives false.
        return Arrays.asList("ELSTERSOFTTOKEN","ELSTERHARDTOKEN").contains(currentToken.getType());
    }

    @Override
    public void wrongtoken() {
    	// Records the wrong-token outcome in the shared result so that the waiting side sees it.
    	useCaseResult.setwrongTokenAction();
    }

	@Override
	public void decryptFailed() {
			// Decryption failures need no handling in this use case; the method does nothing.
			return;
	}
    
	@Override
	public String getUseCaseName() {
		return "Zertifikatserneuerung";
	}
}
