/*
 * Use case named "PIN zurücksetzen" that requires a configured token and selects the FORGOT_PIN
 * screen. Its result type is Void, and its wrong-token and decryption-failure callbacks do
 * nothing.
 */
package de.norrivia.authenticator.domain.usecases;

import de.norrivia.authenticator.domain.usecases.autosubmitformpage.AutoSubmitFormHtmlPage;
import de.norrivia.authenticator.javafx.ui.ScreenSpec;
import de.norrivia.authenticator.server.exceptions.ActionIsDeprecatedException;

public class ForgotPinUseCase extends AbstractUseCase<Void> {
    @Override
    public AutoSubmitFormHtmlPage awaitResult() throws UseCaseTimeoutException,
            UseCaseCancelledByUserPressedCancelButtonException,
            UseCaseCancelledByUserStartingNewNorriviaOnlinePortalUseCaseException {
        // Returns null at once without polling the use case result, so callers get no page from
        // this use case.
        return null;
    }

    @Override
    public void wrongtoken() {

    }

    @Override
    public void decryptFailed() {

    }

    @Override
    public String getUseCaseName() {
        return "PIN zurücksetzen";
    }

    @Override
    public boolean requiresConfiguredToken() {
        return true;
    }

    /**
     * Throws nothing, so this check always passes for this use case.
     */
    @Override
    public void checkIsDepricated() throws ActionIsDeprecatedException {

    }

    @Override
    public ScreenSpec getScreenSpec() {
        return ScreenSpec.FORGOT_PIN;
    }
}
