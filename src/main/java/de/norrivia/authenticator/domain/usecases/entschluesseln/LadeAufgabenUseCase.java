/*
 * Decrypts the content encryption keys of a set of portal documents with the token and PIN, and
 * returns the portal's upload request as the use case result. The constructor already downloads
 * the RecipientInfos, so creating the object contacts the portal. execute asks the token for one
 * key per RecipientInfos entry, pairs each key with an optional error code in a
 * ContentEncryptionKey, and lets the portal build a JSON upload request from the list, which
 * finishes useCaseResult. awaitResult waits for that JSON and wraps it in an auto-submit form page
 * aimed at the portal's submit URL.
 */
package de.norrivia.authenticator.domain.usecases.entschluesseln;

import de.norrivia.authenticator.conf.NorriviaReturnCode;
import de.norrivia.authenticator.conf.ExperimentalFeature;
import de.norrivia.authenticator.conf.KeyLengthValidations;
import de.norrivia.authenticator.domain.configuration.AuthenticatorConfiguration;
import de.norrivia.authenticator.domain.elsteronlineportal.NorriviaOnlinePortal;
import de.norrivia.authenticator.domain.usecases.AbstractUseCase;
import de.norrivia.authenticator.domain.usecases.AwaitUseCaseTerminationUtil;
import de.norrivia.authenticator.domain.usecases.UseCaseCancelledByUserPressedCancelButtonException;
import de.norrivia.authenticator.domain.usecases.UseCaseCancelledByUserStartingNewNorriviaOnlinePortalUseCaseException;
import de.norrivia.authenticator.domain.usecases.UseCaseResult;
import de.norrivia.authenticator.domain.usecases.UseCaseTimeoutException;
import de.norrivia.authenticator.domain.usecases.autosubmitformpage.AutoSubmitFormHtmlPage;
import de.norrivia.authenticator.domain.usecases.autosubmitformpage.AutoSubmitFormHtmlPageFactory;
import de.norrivia.authenticator.domain.valueobjects.NorriviaOnlinePortalUrl;
import de.norrivia.authenticator.javafx.ui.ScreenSpec;
import de.norrivia.authenticator.server.exceptions.UserCancelledWithExceptionException;
import de.norrivia.authenticator.token.Token;
import de.norrivia.client.shared.exceptions.CryptoProviderException;
import de.norrivia.client.shared.exceptions.InvalidDeviceException;
import de.norrivia.client.shared.exceptions.PinIncorrectException;
import de.norrivia.client.shared.exceptions.PinLockedException;
import de.norrivia.client.shared.exceptions.SecurityDeviceException;
import de.norrivia.portal.ContentEncryptionKey;
import de.norrivia.portal.RecipientInfos;
import de.norrivia.portal.RequestToken;

import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LadeAufgabenUseCase extends AbstractUseCase<JSONObject> {
    private static final Logger log = LoggerFactory.getLogger(LadeAufgabenUseCase.class);

    private final Token token;
    private final NorriviaOnlinePortal norriviaOnlinePortal;
    private final RequestToken requestToken;
    private final NorriviaOnlinePortalUrl norriviaOnlinePortalUrl;

    private final UseCaseResult<JSONObject> useCaseResult;
    /**
     * Fetched once in the constructor and read by both execute and getDocumentNames.
     */
    private final List<RecipientInfos> recipientInfos;


    public LadeAufgabenUseCase(Token token, NorriviaOnlinePortal norriviaOnlinePortal, RequestToken requestToken, NorriviaOnlinePortalUrl norriviaOnlinePortalUrl) {
        this.token = token;
        this.norriviaOnlinePortal = norriviaOnlinePortal;
        this.requestToken = requestToken;
        this.norriviaOnlinePortalUrl = norriviaOnlinePortalUrl;
        this.useCaseResult = this.getUseCaseResult();
        log.info("RecipientInfos werden heruntergeladen.");
        recipientInfos = norriviaOnlinePortal.downloadRecipientInfos(norriviaOnlinePortalUrl.asJsonApiUrl(), requestToken);
    }

    @Override
    public void checkIsDepricated() {

    }

    @Override
    public ScreenSpec getScreenSpec() {
        return ScreenSpec.LOAD_TASKS;
    }

    /**
     * Es werden die ContentEncryptionKeys entschlüsselt und an das NorriviaOnlinePortal zum Upload angehängt.
     */
    public void execute(char[] pin) throws SecurityDeviceException, GeneralSecurityException {
        log.info("LadeAufgabenUseCase Beginn");
        List<ContentEncryptionKey> contentEncryptionKeys = new ArrayList<>();
        // Reassigned on every pass; the catch sets it back to null, so a failed entry never
        // carries the previous document's key.
        byte[] key = null;

        log.info(recipientInfos.size() + " RecipientInfos");
        for (RecipientInfos ris : recipientInfos) {

            // Null means no error for this entry. Every branch below that sets it also throws, so
            // after the catch it is still null, and only validateKeyLength can set
            // CEAID_EXCEPTION.
            NorriviaReturnCode errorcode = null;

            try {
                key = this.token.getContentEncryptionKey(ris.getRecipientInfos(), pin);
            } catch (Throwable th) {
                key = null;
                // PIN errors are rethrown unchanged and stop the whole run, without marking the
                // result failed, unlike the three cases below.
                if (th instanceof PinIncorrectException || th instanceof PinLockedException) {
                    throw th;
                } else if (th instanceof PKCS11Exception) {
                    errorcode = NorriviaReturnCode.PKCS11_EXCEPTION;
                    log.warn("Could not decipher [" + ris.getFilename() + "] -> errorcode= " + errorcode);
                    getUseCaseResult().setFailed(new UserCancelledWithExceptionException());
                    throw new GeneralSecurityException();
                } else if (th instanceof CryptoProviderException) {
                    errorcode = NorriviaReturnCode.CRYPTOPROVIDER_EXCEPTION;
                    log.warn("Could not decipher [" + ris.getFilename() + "] -> errorcode= " + errorcode);
                    getUseCaseResult().setFailed(new UserCancelledWithExceptionException());
                    // A new CryptoProviderException is thrown in place of the caught one, so the
                    // original details are not passed on.
                    throw new CryptoProviderException();
                } else if (th instanceof InvalidDeviceException) {
                    errorcode = NorriviaReturnCode.INVALID_DEVICE_EXCEPTION;
                    getUseCaseResult().setFailed(new UserCancelledWithExceptionException());
                    log.warn("Could not decipher [" + ris.getFilename() + "] -> errorcode= " + errorcode);
                    // The original InvalidDeviceException is rethrown after the result is marked
                    // failed. Any throwable not matched above is not rethrown: key stays null and
                    // the entry is still added.
                    throw th;
                }
            }

            // The key length check runs only while this experimental feature is enabled in the old
            // configuration.
            if (AuthenticatorConfiguration.getOldConfig().getExperimentalFeatureValue(ExperimentalFeature.keyLengthValidation)) {
                errorcode = validateKeyLength(ris, key, errorcode);
            }

            // The entry is added whether or not the key length check flagged it, so the portal
            // receives one entry per RecipientInfos, in the same order.
            ContentEncryptionKey cek = new ContentEncryptionKey(ris.getDocumentID(), key, errorcode);
            contentEncryptionKeys.add(cek);
        }

        try {
            JSONObject jsonUploadContentEncryptionKey = norriviaOnlinePortal.getUploadContentEncryptionKeyRequest(contentEncryptionKeys, requestToken);
            useCaseResult.setFinished(jsonUploadContentEncryptionKey);
        } catch (JSONException e) {
            // A JSONException is wrapped as unchecked, and useCaseResult is then not finished by
            // this method.
            throw new RuntimeException(e);
        }

        log.info("LadeAufgabenUseCase Ende");
    }

    /**
     * Skips the check when the algorithm identifier is blank or an error code is already present.
     * The length in bits is the byte count times 8, so a 32-byte key gives 256, which is checked
     * against KeyLengthValidations for that identifier. A mismatch returns CEAID_EXCEPTION;
     * otherwise the passed code is returned unchanged.
     */
    private NorriviaReturnCode validateKeyLength(RecipientInfos ris, byte[] cek, NorriviaReturnCode errorcode) {
        String ceai = ris.getContentEncryptionAlgorithmIdentifier();

        if (StringUtils.isNotBlank(ceai) && errorcode == null) {
            int aktualKeyLength = cek.length * 8;

            log.debug("aktual key length: {}", aktualKeyLength);

            if (!KeyLengthValidations.isValid(ceai, aktualKeyLength)) {
                return NorriviaReturnCode.CEAID_EXCEPTION;
            }
        }

        return errorcode;
    }

    @Override
    public AutoSubmitFormHtmlPage awaitResult() throws UseCaseTimeoutException, UseCaseCancelledByUserPressedCancelButtonException, UseCaseCancelledByUserStartingNewNorriviaOnlinePortalUseCaseException {
        // Blocks until execute finishes the result or it is failed; timeout and cancel exceptions
        // propagate.
        JSONObject json = AwaitUseCaseTerminationUtil.awaitUseCaseTerminationByRetrievingValue(this.getClass(), useCaseResult);
        return AutoSubmitFormHtmlPageFactory.createAutoSubmitFormHtmlPage(norriviaOnlinePortalUrl.asJsonSubmitUrl(), json);
    }

    @Override
    public boolean requiresConfiguredToken() {
        return true;
    }

    public List<String> getDocumentNames() {
        // Handles a null or empty download by returning an empty list.
        if (recipientInfos == null || recipientInfos.size() == 0) {
            return Collections.emptyList();
        }
        // Blank filenames are dropped, so the list can be shorter than recipientInfos.
        return recipientInfos.stream()
                .map(recipientInfo -> recipientInfo.getFilename())
                .filter(filename -> StringUtils.isNotBlank(filename))
                .collect(Collectors.toList());
    }

    @Override
    public void wrongtoken() {
        useCaseResult.setwrongTokenAction();
    }

    @Override
    public void decryptFailed() {}

    @Override
    public String getUseCaseName() {
        return "Aufgaben laden";
    }

}
