/*
 * Decrypts documents downloaded from the online portal with a token and a PIN, and keeps outcome
 * flags for the UI to read. download() fills documentList, and handleDownloadedDocuments then
 * walks that list. Each encrypted document is decrypted, and each plaintext document is unzipped
 * when zipped and, unless downloadOnly is set, saved to a temp file. A wrong or locked PIN stops
 * the walk with a flag set, while any other decrypt failure is recorded per document and the walk
 * goes on. The use case result is completed only by beendenNachAbspeichern, and awaitResult blocks
 * on it.
 */
package de.norrivia.authenticator.domain.usecases.entschluesseln;

import de.norrivia.authenticator.crypto.exceptions.DecryptFailedException;
import de.norrivia.authenticator.domain.elsteronlineportal.NorriviaOnlinePortal;
import de.norrivia.authenticator.domain.usecases.AbstractUseCase;
import de.norrivia.authenticator.domain.usecases.AwaitUseCaseTerminationUtil;
import de.norrivia.authenticator.domain.usecases.UseCaseCancelledByUserPressedCancelButtonException;
import de.norrivia.authenticator.domain.usecases.UseCaseCancelledByUserStartingNewNorriviaOnlinePortalUseCaseException;
import de.norrivia.authenticator.domain.usecases.UseCaseResult;
import de.norrivia.authenticator.domain.usecases.UseCaseTimeoutException;
import de.norrivia.authenticator.domain.usecases.autosubmitformpage.AutoSubmitFormHtmlPage;
import de.norrivia.authenticator.domain.valueobjects.NorriviaOnlinePortalUrl;
import de.norrivia.authenticator.domain.valueobjects.Nothing;
import de.norrivia.authenticator.javafx.MainApp;
import de.norrivia.authenticator.javafx.ui.ScreenSpec;
import de.norrivia.authenticator.token.SignaturkarteToken;
import de.norrivia.authenticator.token.Token;
import de.norrivia.client.shared.exceptions.PinIncorrectException;
import de.norrivia.client.shared.exceptions.PinLockedException;
import de.norrivia.client.shared.exceptions.SecurityDeviceException;
import de.norrivia.portal.Document;
import de.norrivia.portal.RequestToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EntschluesseleDokumenteUseCase extends AbstractUseCase<Nothing> {

    private static final Logger LOGGER = LoggerFactory.getLogger(EntschluesseleDokumenteUseCase.class);
    private final Token token;
    private final NorriviaOnlinePortal norriviaOnlinePortal;
    private final RequestToken requestToken;
    private final NorriviaOnlinePortalUrl norriviaOnlinePortalUrl;
    private final UseCaseResult<Nothing> useCaseResult;
    /**
     * When set, iconifyUiAfterSuccess returns false whatever the superclass would answer.
     */
    private boolean iconifyBlocked = false;
    private boolean decrypt_error = false;
    /**
     * Holds documents whose decryption failed for a reason other than the PIN. It is cleared at
     * the start of each handleDownloadedDocuments run, and the getter hands out this live list.
     */
    private final List<Document> decrypt_files_error = new ArrayList<>();
    /**
     * Stays empty until download() replaces it, so every query before that sees no documents; for
     * example, nurKlartextDokumente is then true, because noneMatch on an empty stream is true.
     */
    private List<Document> documentList = Collections.emptyList();

    public List<Document> getDecryptedDocuments() {
        // Counts a document as decrypted whenever isContentEncrypted is false, so documents that
        // were plaintext from the start are included too.
        return documentList.stream().filter(document -> !document.isContentEncrypted()).toList();
    }

    public EntschluesseleDokumenteUseCase(Token token, NorriviaOnlinePortal norriviaOnlinePortal, RequestToken requestToken, NorriviaOnlinePortalUrl norriviaOnlinePortalUrl) {
        this.token = token;
        this.norriviaOnlinePortal = norriviaOnlinePortal;
        this.requestToken = requestToken;
        this.norriviaOnlinePortalUrl = norriviaOnlinePortalUrl;
        this.useCaseResult = this.getUseCaseResult();
    }

    @Override
    public void checkIsDepricated() {

    }

    @Override
    public ScreenSpec getScreenSpec() {
        return ScreenSpec.DECRYPT;
    }

    public List<String> getFileNamesFromDownloadedEncryptedDocuments() {
        return documentList.stream().map(Document::getFilename).toList();
    }

    /**
     * True when no document is encrypted, and also for an empty list.
     */
    public boolean nurKlartextDokumente() {
        return documentList.stream().noneMatch(Document::isContentEncrypted);
    }

    public void download() {
        // Replaces the whole list, so state from an earlier download, including decrypted content,
        // is no longer reachable.
        documentList = norriviaOnlinePortal.downloadDocuments(norriviaOnlinePortalUrl, requestToken);
    }

    public boolean isDecrypt_error() {
        return decrypt_error;
    }

    public void setDecrypt_error(boolean decrypt_error) {
        this.decrypt_error = decrypt_error;
    }

    public List<Document> getDecrypt_files_error() {
        return decrypt_files_error;
    }

    private boolean pinIncorrectFlag = false;

    public boolean isPinIncorrectFlag() {
        return pinIncorrectFlag;
    }

    public void setPinIncorrectFlag(boolean pinIncorrectFlag) {
        this.pinIncorrectFlag = pinIncorrectFlag;
    }

    private boolean pinLockedFlag = false;

    public boolean isPinLockedFlag() {
        return pinLockedFlag;
    }

    public void setPinLockedFlag(boolean pinLockedFlag) {
        this.pinLockedFlag = pinLockedFlag;
    }

    public List<Document> handleDownloadedDocuments(char[] pin, boolean downloadOnly) throws IOException, SecurityDeviceException {
        // Reset first so the flags and the error list describe only this run.
        setPinIncorrectFlag(false);
        setPinLockedFlag(false);
        setDecrypt_error(false);
        decrypt_files_error.clear();

        LOGGER.info("Es werden {} Datei(en) werden verarbeitet.", documentList.size());
        for (Document document : documentList) {
            if (document.isContentEncrypted())
                try {
                    document.decryptContent(token, pin);
                } catch (DecryptFailedException dfe) {
                    // PIN problems are rethrown unwrapped and end the loop, so later documents are
                    // left untouched. The log wording depends on whether the configured current
                    // token is a signature card ("PIN") or not ("password").
                    if (dfe.getCause() instanceof PinIncorrectException) {
                        setPinIncorrectFlag(true);
                        if (MainApp.getConfig().getCurrentToken() instanceof SignaturkarteToken) {
                            LOGGER.warn("PinIncorrectException: PIN falsch!");
                        } else{
                            LOGGER.warn("PinIncorrectException: Passwort falsch!");
                        }
                        throw (PinIncorrectException) dfe.getCause();
                    } else if (dfe.getCause() instanceof PinLockedException) {
                        setPinLockedFlag(true);
                        if (MainApp.getConfig().getCurrentToken() instanceof SignaturkarteToken) {
                            LOGGER.warn("PinLockedException: PIN gesperrt!");
                        } else {
                            LOGGER.warn("PinLockedException: Passwort gesperrt!");
                        }
                        throw (PinLockedException) dfe.getCause();
                    }
                    // Other failures notify the result via decryptFailed, set the error flag and
                    // record the document, then processing goes on with the next one.
                    decryptFailed();
                    setDecrypt_error(true);
                    getDecrypt_files_error().add(document);
                }
            // Also runs for documents that were never encrypted, and skips a document whose
            // decryption just failed because it is still encrypted; with three documents and one
            // failure, two reach this block and one ends up in the error list.
            if (!document.isContentEncrypted()) {
                // Unzipping comes before saving, so the temp file gets the unzipped content.
                if (document.isZipped())
                    document.unzipContent();
                if (!downloadOnly)
                    document.saveContentToTempFile();
            }
        }
        return getDecryptedDocuments();
    }

    public void beendenNachAbspeichern() {
        // The only place this class finishes useCaseResult, which releases awaitResult.
        useCaseResult.setFinished(new Nothing());
    }

    @Override
    public AutoSubmitFormHtmlPage awaitResult() throws UseCaseTimeoutException, UseCaseCancelledByUserPressedCancelButtonException, UseCaseCancelledByUserStartingNewNorriviaOnlinePortalUseCaseException {
        // The awaited Nothing value is discarded and no page is returned; timeout and cancel
        // exceptions propagate to the caller.
        AwaitUseCaseTerminationUtil.awaitUseCaseTerminationByRetrievingValue(this.getClass(), useCaseResult);
        return null;
    }

    @Override
    public boolean requiresConfiguredToken() {
        return true;
    }

    @Override
    public void wrongtoken() {
        useCaseResult.setwrongTokenAction();
    }

    @Override
    public void decryptFailed() {
        useCaseResult.setdecryptFailedAction();
    }

    @Override
    public String getUseCaseName() {
        return "Dokumente öffnen";
    }

    public void setIconifyBlocked(boolean iconifyBlocked) {
        this.iconifyBlocked = iconifyBlocked;
    }

    @Override
    public boolean iconifyUiAfterSuccess() {
        if (iconifyBlocked) {
            return false;
        }
        return super.iconifyUiAfterSuccess();
    }
}
