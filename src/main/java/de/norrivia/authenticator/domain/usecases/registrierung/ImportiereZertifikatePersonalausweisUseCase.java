/*
 * ImportiereZertifikatePersonalausweisUseCase is a retired Personalausweis certificate-import use
 * case that holds no state. It declares that it needs a configured token, yet
 * isApplicableForCurrentToken is false for every token. checkIsDepricated always throws
 * ActionIsDeprecatedException with a localized message and the NO_PA_CERTIFICATE_IMPORT return
 * code. The other callbacks do nothing, and awaitResult returns null.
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
public class ImportiereZertifikatePersonalausweisUseCase extends AbstractUseCase<Object> {

    /**
     * All four arguments are ignored and no field is stored, so the constructor has no effect
     * beyond creating the object.
     */
    public ImportiereZertifikatePersonalausweisUseCase(Token token, NorriviaOnlinePortal norriviaOnlinePortal, RequestToken requestToken, NorriviaOnlinePortalUrl norriviaOnlinePortalUrl) {
    }

    @Override
    public boolean requiresConfiguredToken() {
        // True means a configured token is required first, although applicability below is always
        // false.
        return true;
    }

    @Override
    public boolean isApplicableForCurrentToken() {
        // Returns false for every token, so this use case never applies to the current one.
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
        return "Zertifikate importieren";
    }

    @Override
    public void cancelledByUserPressedCancelButton() {

    }

    @Override
    public void cancelledByUserStartingNewNorriviaOnlinePortalUseCase() {

    }

    @Override
    public void checkIsDepricated() throws ActionIsDeprecatedException {
        NorriviaReturnCode returnCode = NorriviaReturnCode.NO_PA_CERTIFICATE_IMPORT;
        throw new ActionIsDeprecatedException(Messages.get().importVonZertifikatenMitPersonalausweis(),
                returnCode);
    }

    @Override
    public ScreenSpec getScreenSpec() {
        return ScreenSpec.IMPORTIERE_ZERTIFIKATE_PERSONALAUSWEIS;
    }

    @Override
    public AutoSubmitFormHtmlPage awaitResult() throws UseCaseTimeoutException, UseCaseCancelledByUserPressedCancelButtonException, UseCaseCancelledByUserStartingNewNorriviaOnlinePortalUseCaseException {
        // Returns null at once without waiting, so no form page is ever produced.
        return null;
    }
}
