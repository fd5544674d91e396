/*
 * Builds the portal request that links an acting person. execute fetches a trusted random from the
 * portal, signs it with the token and PIN, builds the JSON request and stores it in the shared
 * UseCaseResult. awaitResult blocks through AwaitUseCaseTerminationUtil until that result is set,
 * or a timeout or cancellation ends the wait, and wraps the JSON into an auto-submitting HTML form
 * aimed at the portal's JSON submit URL. The UI controls passed to execute are kept so
 * handleUnexpectedError can re-enable them, which needs execute to have run first.
 */
package de.norrivia.authenticator.domain.usecases;

import de.norrivia.authenticator.conf.BaseConfiguration;
import de.norrivia.authenticator.domain.usecases.autosubmitformpage.AutoSubmitFormHtmlPage;
import de.norrivia.authenticator.domain.usecases.autosubmitformpage.AutoSubmitFormHtmlPageFactory;
import de.norrivia.authenticator.domain.valueobjects.NorriviaOnlinePortalUrl;
import de.norrivia.authenticator.javafx.ui.NorriviaPasswordField;
import de.norrivia.authenticator.javafx.ui.ScreenSpec;
import de.norrivia.authenticator.server.exceptions.PasswortLockedException;
import de.norrivia.authenticator.token.Token;
import de.norrivia.client.shared.exceptions.PinIncorrectException;
import de.norrivia.portal.PortalRequestBuilder;
import de.norrivia.portal.RequestToken;

import javafx.scene.control.Button;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Erstellt eine Anfrage zur Verknüpfung einer handelnden Person für das NorriviaOnlinePortal.
 *
 * <h3>Ablauf</h3>
 * <ol>
 * <li>Die execute Methode signiert ein Trusted Random des Portals mit dem {@link Token} und erstellt die Anfrage.</li>
 * <li>Von der {@link #awaitResult() awaitResult Methode} wird ein {@link AutoSubmitFormHtmlPage} zurückgeliefert.</li>
 * </ol>
 */
public class VerknuepfeHandelndePersonUseCase extends AbstractUseCase<JSONObject> {

    private static final Logger LOGGER = LoggerFactory.getLogger(VerknuepfeHandelndePersonUseCase.class);

    private final Token token;
    private final RequestToken requestToken;
    private final NorriviaOnlinePortalUrl norriviaOnlinePortalUrl;
    /**
     * Taken from the base class in the constructor; execute writes into it and awaitResult reads
     * from it, which is the only link between the two calls.
     */
    private final UseCaseResult<JSONObject> useCaseResult;
    /**
     * Set only by execute, so it and both buttons stay null until execute has run.
     */
    private NorriviaPasswordField norriviaPasswordField;
    private Button submitPinButton;
    private Button cancelButton;

    public VerknuepfeHandelndePersonUseCase(Token token, RequestToken requestToken,
            NorriviaOnlinePortalUrl norriviaOnlinePortalUrl) {

        this.token = token;
        this.requestToken = requestToken;
        this.norriviaOnlinePortalUrl = norriviaOnlinePortalUrl;
        this.useCaseResult = getUseCaseResult();
    }

	public void execute(char[] pin, NorriviaPasswordField norriviaPasswordField, Button submitPinButton, Button cancelButton) {
		this.norriviaPasswordField = norriviaPasswordField;
		this.submitPinButton = submitPinButton;
		this.cancelButton = cancelButton;

        // The unmodified Base64 trusted random goes into the request next to its signature;
        // signTrustedRandom decodes it before signing and Base64-encodes the signature.
        String trustedRandom = SignHelper.retrieveTrustedRandomFromNorriviaOnlinePortal(norriviaOnlinePortalUrl, requestToken);
        String signTrustedRandom = SignHelper.signTrustedRandom(pin, trustedRandom, token);
        PortalRequestBuilder portalRequestBuilder = new PortalRequestBuilder(BaseConfiguration.getConfig());
        JSONObject jsonObject = portalRequestBuilder.buildVerknuepfeHandelndePersonRequest(trustedRandom, signTrustedRandom, requestToken);
        // Completing the result here is what releases a caller blocked in awaitResult.
        useCaseResult.setFinished(jsonObject);
	}

    @Override
    public AutoSubmitFormHtmlPage awaitResult() throws UseCaseTimeoutException, UseCaseCancelledByUserPressedCancelButtonException, UseCaseCancelledByUserStartingNewNorriviaOnlinePortalUseCaseException {
        // Returns the JSON object set by execute, or throws one of the declared timeout or
        // cancellation exceptions instead.
        JSONObject getToken = AwaitUseCaseTerminationUtil.awaitUseCaseTerminationByRetrievingValue(getClass(), useCaseResult);
        AutoSubmitFormHtmlPage autoSubmitFormHtmlPage = AutoSubmitFormHtmlPageFactory.createAutoSubmitFormHtmlPage(norriviaOnlinePortalUrl.asJsonSubmitUrl(), getToken);
        return autoSubmitFormHtmlPage;
    }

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
		return ScreenSpec.VERKNUEPFE_HANDELNDE_PERSON;
	}

	@Override
	public void decryptFailed() {

	}
	
	@Override
	public String getUseCaseName() {
		return "Login";
	}
	
    @Override
    public void handleUnexpectedError(Throwable ex){
    	// After a wrong PIN the field and both buttons become usable again so the user can retry;
    	// a locked password re-enables only the field. In every case the base class handling still
    	// runs afterwards.
    	if(ex instanceof PinIncorrectException) {
    		VerknuepfeHandelndePersonUseCase.this.norriviaPasswordField.setDisable(false);
    		VerknuepfeHandelndePersonUseCase.this.submitPinButton.setDisable(false);
    		VerknuepfeHandelndePersonUseCase.this.cancelButton.setDisable(false);
    	}
    	if(ex instanceof PasswortLockedException) {
    		VerknuepfeHandelndePersonUseCase.this.norriviaPasswordField.setDisable(false);
    	}
		super.handleUnexpectedError(ex);
	}

}
