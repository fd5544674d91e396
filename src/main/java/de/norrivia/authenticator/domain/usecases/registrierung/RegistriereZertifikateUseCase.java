/*
 * Registers the token's authentication certificates with the online portal and then builds the
 * first login request for it, in one of two ways: with an activation ID and code, or with a
 * token-binding verifier. Either registration method finishes the shared useCaseResult with the
 * login request. awaitResult blocks on that same result and turns the login request into an
 * auto-submitting form page. wrongtoken also writes to that result, so whichever call reaches it
 * first decides what awaitResult sees.
 */
package de.norrivia.authenticator.domain.usecases.registrierung;

import de.norrivia.authenticator.crypto.EsiclCSRInfo;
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
import de.norrivia.authenticator.token.Token;
import de.norrivia.authenticator.utils.DetectTokenSerialnumbers;
import de.norrivia.portal.AlgorithmId;
import de.norrivia.portal.RequestToken;
import de.norrivia.portal.TokenBindingVerifier;

import java.util.Collections;

import org.json.JSONObject;

public class RegistriereZertifikateUseCase extends AbstractUseCase<LoginRequest> {
	private final Token token;
	private final NorriviaOnlinePortal norriviaOnlinePortal;
	private final RequestToken requestToken;
	private final NorriviaOnlinePortalUrl norriviaOnlinePortalUrl;
	private final UseCaseResult<LoginRequest> useCaseResult;

	public RegistriereZertifikateUseCase(Token token, NorriviaOnlinePortal norriviaOnlinePortal,
			RequestToken requestToken, NorriviaOnlinePortalUrl norriviaOnlinePortalUrl) {
		this.token = token;
		this.norriviaOnlinePortal = norriviaOnlinePortal;
		this.requestToken = requestToken;
		this.norriviaOnlinePortalUrl = norriviaOnlinePortalUrl;
		// Taken from the base class once, so the registration methods, wrongtoken and awaitResult
		// all act on the same result object.
		this.useCaseResult = getUseCaseResult();
	}

	public void registriereZertifikateUndErstmaligerLogin(final char[] pin, final String aktivierungsId, final String aktivierungsCode) {
		// The activation ID is used as activation ID, account ID and common name in the
		// certificate request, and the activation code is added next to it.
		EsiclCSRInfo csrInfo = new EsiclCSRInfo();
		csrInfo.setActivationId(aktivierungsId);
		csrInfo.setActivationCode(aktivierungsCode);
		csrInfo.setAccountId(aktivierungsId);
		csrInfo.setCommonName(aktivierungsId);

		// The token uses the PIN to produce the certificate data that is sent to the portal next.
		// Registration has to finish before the login request is built.
		byte[] authCerts = token.cmsAuthenticateCertificates(pin, csrInfo);

		norriviaOnlinePortal.registriereZertifikate(aktivierungsId, authCerts, norriviaOnlinePortalUrl, requestToken);
		// The login data are built for the token currently set in the configuration, not for the
		// token field of this use case.
		LoginDataBuilder loginDataBuilder = new LoginDataBuilder(norriviaOnlinePortal, AuthenticatorConfiguration.getOldConfig().getCurrentToken());
		LoginRequest loginRequest = loginDataBuilder.buildLoginRequest(norriviaOnlinePortalUrl, requestToken, pin, DetectTokenSerialnumbers.getTokenSerialnumbers());
		useCaseResult.setFinished(loginRequest);

	}

	public void registriereZertifikateUndErstmaligerLogin_tokenBinding(final char[] pin, final TokenBindingVerifier tokenBindingVerifier, AlgorithmId algorithmId) {
		// Token-binding flow: there is no activation ID or code, so both are null, and account ID
		// and common name get a fixed ten-zero value. The verifier and the digest algorithm go
		// into the certificate request as strings.
		EsiclCSRInfo csrInfo = new EsiclCSRInfo();
		csrInfo.setActivationCode(null);
		csrInfo.setActivationId(null);
		csrInfo.setAccountId("0000000000");
		csrInfo.setCommonName("0000000000");
		csrInfo.setTokenBindingVerifier(tokenBindingVerifier.asString());
		csrInfo.setTokenBindingChallengeDigestAlgorithm(algorithmId.asString());

		byte[] authCerts = token.cmsAuthenticateCertificates(pin, csrInfo);
		// A null activation ID is passed because this flow has none; the steps after it match the
		// activation-ID flow.
		norriviaOnlinePortal.registriereZertifikate(null, authCerts, norriviaOnlinePortalUrl, requestToken);
		LoginDataBuilder loginDataBuilder = new LoginDataBuilder(norriviaOnlinePortal, AuthenticatorConfiguration.getOldConfig().getCurrentToken());
		LoginRequest loginRequest = loginDataBuilder.buildLoginRequest(norriviaOnlinePortalUrl, requestToken, pin, DetectTokenSerialnumbers.getTokenSerialnumbers());
		useCaseResult.setFinished(loginRequest);

	}

	@Override
	public AutoSubmitFormHtmlPage awaitResult() throws UseCaseTimeoutException, UseCaseCancelledByUserPressedCancelButtonException, UseCaseCancelledByUserStartingNewNorriviaOnlinePortalUseCaseException {
		// Blocks until a registration method or wrongtoken has set the result, or until a timeout
		// or cancellation ends the wait with one of the declared exceptions.
		LoginRequest loginRequest = AwaitUseCaseTerminationUtil.awaitUseCaseTerminationByRetrievingValue(getClass(), useCaseResult);
		JSONObject jsonObject = loginRequest.getJsonObject();
		// The login request's JSON is posted through an auto-submitting form to the portal's
		// submit URL taken from the same portal URL object used for registration.
		AutoSubmitFormHtmlPage autoSubmitFormHtmlPage = AutoSubmitFormHtmlPageFactory.createAutoSubmitFormHtmlPage(
				norriviaOnlinePortalUrl.asJsonSubmitUrl(), jsonObject);
		return autoSubmitFormHtmlPage;
	}

	@Override
	public boolean requiresConfiguredToken() {
		return true;
	}

	@Override
	public boolean isApplicableForCurrentToken() {
		Token currentToken = AuthenticatorConfiguration.getOldConfig().getCurrentToken();
		// Only a current token whose type is exactly "EXTERNHARDTOKEN" qualifies; any other type
		// makes this use case not applicable.
		return Collections.singletonList("EXTERNHARDTOKEN").contains(currentToken.getType());
	}
	
	@Override
	public void wrongtoken() {
		useCaseResult.setwrongTokenAction();
	}
	
	@Override
	public void decryptFailed() {

	}

	@Override
	public String getUseCaseName() {
		return "Zertifikatsregistrierung";
	}

	@Override
	public void checkIsDepricated() {
		
	}
	
	@Override
	public ScreenSpec getScreenSpec() {
		return ScreenSpec.REGISTER_CERTS;
	}
	
}
