/*
 * Logout clears the PIN cached on the currently configured token, if there is one, and produces no
 * page for the browser. Because no configured token is required and the cancel, wrong-token and
 * decrypt callbacks do nothing, the use case cannot fail on a missing token or be interrupted by
 * the user.
 */
package de.norrivia.authenticator.domain.usecases.authentisieren;

import de.norrivia.authenticator.conf.Config;
import de.norrivia.authenticator.domain.configuration.AuthenticatorConfiguration;
import de.norrivia.authenticator.domain.usecases.AbstractUseCase;
import de.norrivia.authenticator.domain.usecases.UseCaseCancelledByUserPressedCancelButtonException;
import de.norrivia.authenticator.domain.usecases.UseCaseCancelledByUserStartingNewNorriviaOnlinePortalUseCaseException;
import de.norrivia.authenticator.domain.usecases.UseCaseTimeoutException;
import de.norrivia.authenticator.domain.usecases.autosubmitformpage.AutoSubmitFormHtmlPage;
import de.norrivia.authenticator.javafx.ui.ScreenSpec;
import de.norrivia.authenticator.token.AbstractToken;

public class LogoutUseCase extends AbstractUseCase<Object> {

	@Override
	public AutoSubmitFormHtmlPage awaitResult() throws UseCaseTimeoutException,
			UseCaseCancelledByUserPressedCancelButtonException,
			UseCaseCancelledByUserStartingNewNorriviaOnlinePortalUseCaseException {

		// The current token is read from the global configuration rather than passed in, so it is
		// whichever token is active when awaitResult runs.
		final Config config = AuthenticatorConfiguration.getOldConfig();
		final AbstractToken currentToken = config.getCurrentToken();
		
		// Pin auf Token zurücksetzen.

		if (currentToken != null) {
			// Without a token there is no cache to clear, so a missing token is simply skipped.
			currentToken.clearPinCache();
		}

		// Returns null instead of an auto-submit page.
		return null;
	}

	@Override
	public void checkIsDepricated() {
		// Keine Aktion
	}

	@Override
	public ScreenSpec getScreenSpec() {
		return ScreenSpec.MAIN;
	}

	@Override
	public void cancelledByUserPressedCancelButton() {
		// Leermethode
	}

	@Override
	public void cancelledByUserStartingNewNorriviaOnlinePortalUseCase() {
		// Leermethode
	}

	@Override
	public boolean requiresConfiguredToken() {
		return false;
	}

	@Override
	public void wrongtoken() {
		// Leermethode
		
	}

	@Override
	public void decryptFailed() {
		
	}

	@Override
	public String getUseCaseName() {
		return "Logout";
	}
}
