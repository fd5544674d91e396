/*
 * MainScreenUseCase is the use case behind the main screen. It picks ScreenSpec.MAIN, needs no
 * configured token and leaves the UI un-iconified after success. Its awaitResult returns null at
 * once, so it yields no form page to submit. The token, decrypt, deprecation and cancel callbacks
 * all do nothing.
 */
package de.norrivia.authenticator.domain.usecases.mainscreen;

import de.norrivia.authenticator.domain.usecases.AbstractUseCase;
import de.norrivia.authenticator.domain.usecases.UseCaseCancelledByUserPressedCancelButtonException;
import de.norrivia.authenticator.domain.usecases.UseCaseCancelledByUserStartingNewNorriviaOnlinePortalUseCaseException;
import de.norrivia.authenticator.domain.usecases.UseCaseTimeoutException;
import de.norrivia.authenticator.domain.usecases.autosubmitformpage.AutoSubmitFormHtmlPage;
import de.norrivia.authenticator.javafx.ui.ScreenSpec;

public class MainScreenUseCase extends AbstractUseCase<Object> {
    @Override
    public ScreenSpec getScreenSpec() {
        return ScreenSpec.MAIN;
    }

    @Override
    public boolean requiresConfiguredToken() {
        // False means this use case does not require a token to be configured first.
        return false;
    }

    @Override
    public String getUseCaseName() {
        return "Hauptseite";
    }

    @Override
    public boolean iconifyUiAfterSuccess() {
        return false;
    }

    @Override
    public AutoSubmitFormHtmlPage awaitResult() throws UseCaseTimeoutException, UseCaseCancelledByUserPressedCancelButtonException, UseCaseCancelledByUserStartingNewNorriviaOnlinePortalUseCaseException {
        // Returns null without waiting, so this use case never produces an AutoSubmitFormHtmlPage.
        return null;
    }

    @Override
    public void wrongtoken() {

    }

    @Override
    public void decryptFailed() {

    }

    @Override
    public void checkIsDepricated() {

    }

    @Override
    public void cancelledByUserPressedCancelButton() {

    }


    @Override
    public void cancelledByUserStartingNewNorriviaOnlinePortalUseCase() {

    }
}
