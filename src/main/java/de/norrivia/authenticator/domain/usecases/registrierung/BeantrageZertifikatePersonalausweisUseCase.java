/*
 * BeantrageZertifikatePersonalausweisUseCase is a retired Personalausweis certificate-request use
 * case that holds no state. isApplicableForCurrentToken returns false for every token.
 * checkIsDepricated always throws ActionIsDeprecatedException with a localized message and the
 * NO_PA_CERTIFICATE_REQUEST return code. The remaining callbacks do nothing, and awaitResult
 * returns null.
 */
package de.norrivia.authenticator.domain.usecases.registrierung;

import de.codecentric.messages.Messages;
import de.norrivia.authenticator.conf.NorriviaReturnCode;
import de.norrivia.authenticator.domain.elsteronlineportal.NorriviaOnlinePortal;
import de.norrivia.authenticator.domain.usecases.AbstractUseCase;
import de.norrivia.authenticator.domain.usecases.UseCaseCancelledByUserPressedCancelButtonException;
import de.norrivia.authenticator.domain.usecases.UseCaseCancelledByUserStartingNewNorriviaOnlinePortalUseCaseException;
import de.norrivia.authenticator.domain.usecases.UseCaseTimeoutException;
import de.norrivia.authenticator.domain.usecases.autosubmitformpage.AutoSubmitFormHtmlPage;
import de.norrivia.authenticator.domain.valueobjects.NorriviaOnlinePortalUrl;
import de.norrivia.authenticator.javafx.ui.ScreenSpec;
import de.norrivia.authenticator.server.exceptions.ActionIsDeprecatedException;
import de.norrivia.authenticator.token.Token;
import de.norrivia.portal.RequestToken;

@Deprecated
public class BeantrageZertifikatePersonalausweisUseCase extends AbstractUseCase<Object> {



    /**
     * Every argument is discarded and no field is set, so none of the collaborators passed in is
     * ever used.
     */
    public BeantrageZertifikatePersonalausweisUseCase(Token Token, NorriviaOnlinePortal norriviaOnlinePortal, RequestToken requestToken, NorriviaOnlinePortalUrl norriviaOnlinePortalUrl) {
    }

    @Override
    public boolean requiresConfiguredToken() {
        // False means starting this use case does not require a configured token, even though it
        // can never run to completion.
        return false;
    }

    @Override
    public boolean isApplicableForCurrentToken() {
        // Returns false unconditionally, so no current token ever qualifies for this use case.
        return false;
    }

    @Override
    public void wrongtoken() {

    }

    @Override
    public void decryptFailed() {

    }

    @Override
    public String getUseCaseName() {
        return "Zertifikatsbeantragung mittels Personalausweis";

    }

    @Override
    public void cancelledByUserPressedCancelButton() {

    }



    @Override
    public void cancelledByUserStartingNewNorriviaOnlinePortalUseCase() {

    }

    @Override
    public void checkIsDepricated() throws ActionIsDeprecatedException {
        NorriviaReturnCode returnCode = NorriviaReturnCode.NO_PA_CERTIFICATE_REQUEST;
        throw new ActionIsDeprecatedException(Messages.get().beantragungMitPersonalAusweiss(),
                returnCode);
    }

    @Override
    public ScreenSpec getScreenSpec() {
        return ScreenSpec.BEANTRAGE_ZERTIFIKATE_PERSONALAUSWEIS;
    }

    @Override
    public AutoSubmitFormHtmlPage awaitResult() throws UseCaseTimeoutException, UseCaseCancelledByUserPressedCancelButtonException, UseCaseCancelledByUserStartingNewNorriviaOnlinePortalUseCaseException {
        // Returns null immediately, because this use case never produces a result.
        return null;
    }
}
