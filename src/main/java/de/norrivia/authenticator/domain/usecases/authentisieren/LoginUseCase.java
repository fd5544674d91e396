/*
 * Turns a PIN entry into a login request for the online portal and hands it to the waiting side as
 * a browser page. execute is called with the PIN and the login screen's controls. It builds a
 * LoginRequest from the portal, token, request token and the serial numbers detected on the
 * machine, then stores it in the shared UseCaseResult. awaitResult blocks on that same result and
 * wraps its JSON in an auto-submit form aimed at the portal's JSON submit URL. Errors re-enable
 * the controls so the user can try again.
 */
package de.norrivia.authenticator.domain.usecases.authentisieren;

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
import de.norrivia.authenticator.javafx.ui.NorriviaPasswordField;
import de.norrivia.authenticator.javafx.ui.ScreenSpec;
import de.norrivia.authenticator.server.exceptions.PasswortLockedException;
import de.norrivia.authenticator.token.Token;
import de.norrivia.authenticator.utils.DetectTokenSerialnumbers;
import de.norrivia.client.shared.exceptions.PinIncorrectException;
import de.norrivia.portal.RequestToken;

import javafx.scene.control.Button;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoginUseCase extends AbstractUseCase<LoginRequest> {

	private static final Logger LOGGER = LoggerFactory.getLogger(LoginUseCase.class);

	private final Token token;

	private final NorriviaOnlinePortal norriviaOnlinePortal;

	private final RequestToken requestToken;
	private final NorriviaOnlinePortalUrl norriviaOnlinePortalUrl;

	/**
	 * Result slot shared between execute, which fills it, and awaitResult, which blocks on it;
	 * taken from the superclass once in the constructor.
	 */
	private final UseCaseResult<LoginRequest> useCaseResult;

	/**
	 * The UI controls are only known once execute runs; they are kept so handleUnexpectedError can
	 * re-enable them after a failed attempt.
	 */
	private NorriviaPasswordField norriviaPasswordField;
	private Button submitPinButton;
	private Button cancelButton;

	public LoginUseCase(Token token,
			NorriviaOnlinePortal norriviaOnlinePortal,
			RequestToken requestToken,
			NorriviaOnlinePortalUrl norriviaOnlinePortalUrl) {
		this.token = token;
		this.norriviaOnlinePortal = norriviaOnlinePortal;
		this.requestToken = requestToken;
		this.norriviaOnlinePortalUrl = norriviaOnlinePortalUrl;
		this.useCaseResult = getUseCaseResult();
	}

	public void execute(char[] pin,
			NorriviaPasswordField norriviaPasswordField,
			Button submitPinButton,
			Button cancelButton) {
		// Store the controls before building the request, so that a failure while building already
		// finds them set.
		this.norriviaPasswordField = norriviaPasswordField;
		this.submitPinButton = submitPinButton;
		this.cancelButton = cancelButton;
		final LoginDataBuilder loginDataBuilder = new LoginDataBuilder(this.norriviaOnlinePortal, this.token);
		// The serial numbers are detected fresh on each execute call rather than taken from the
		// constructor.
		final LoginRequest loginRequest = loginDataBuilder.buildLoginRequest(
				this.norriviaOnlinePortalUrl,
				this.requestToken,
				pin,
				DetectTokenSerialnumbers.getTokenSerialnumbers());
		// Marking the result finished releases the thread blocked in awaitResult.
		this.useCaseResult.setFinished(loginRequest);
	}

	@Override
	public AutoSubmitFormHtmlPage awaitResult() throws UseCaseTimeoutException,
			UseCaseCancelledByUserPressedCancelButtonException,
			UseCaseCancelledByUserStartingNewNorriviaOnlinePortalUseCaseException {
		// Blocks until execute has stored a LoginRequest; timeout and both kinds of user
		// cancellation surface as the declared exceptions instead of a value.
		final LoginRequest loginRequest = AwaitUseCaseTerminationUtil.awaitUseCaseTerminationByRetrievingValue(
				getClass(),
				useCaseResult);

		final JSONObject jsonObject = loginRequest.getJsonObject();
		// The request's JSON becomes the fields of a form that posts itself to the portal's JSON
		// submit URL.
		final AutoSubmitFormHtmlPage autoSubmitFormHtmlPage = AutoSubmitFormHtmlPageFactory
				.createAutoSubmitFormHtmlPage(this.norriviaOnlinePortalUrl.asJsonSubmitUrl(), jsonObject);
		return autoSubmitFormHtmlPage;

	}

	@Override
	public void handleUnexpectedError(Throwable ex) {
		//NOSONAR
		if (ex instanceof de.norrivia.client.shared.exceptions.PinIncorrectException) {
			this.norriviaPasswordField.setDisable(false);
			this.submitPinButton.setDisable(false);
			this.cancelButton.setDisable(false);
		}

		// A locked password re-enables only the password field; the submit and cancel buttons keep
		// whatever state they had. Both cases still fall through to the superclass handling below.
		if (ex instanceof de.norrivia.authenticator.server.exceptions.PasswortLockedException) {
			this.norriviaPasswordField.setDisable(false);
		}

		super.handleUnexpectedError(ex);
	}
	
	

	/**
	 * 
	 * true wenn dieser Usecase ein konfiguriertes Token benötigt
	 */
	@Override
	public boolean requiresConfiguredToken() {
		return true;
	}

	@Override
	public void wrongtoken() {
		
	}

	@Override
	public void checkIsDepricated() {
		
	}

	@Override
	public ScreenSpec getScreenSpec() {
		return ScreenSpec.LOGIN;
	}

	@Override
	public void decryptFailed() {
		
	}

	@Override
	public String getUseCaseName() {
		return "Login";
	}

}
