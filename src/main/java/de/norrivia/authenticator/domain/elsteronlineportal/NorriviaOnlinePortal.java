/*
 * Domain-facing contract for the calls the authenticator makes to the online portal: requesting,
 * renewing, registering and importing certificates, fetching a random value, building login and
 * upload request bodies, downloading documents and recipient infos, and checking activation data.
 * Every method takes a RequestToken, and most take a NorriviaOnlinePortalUrl, while
 * downloadRecipientInfos takes a plain URL. The two _tokenBinding variants take lists of byte
 * arrays where their counterparts take a single array.
 */
package de.norrivia.authenticator.domain.elsteronlineportal;

import de.norrivia.authenticator.domain.valueobjects.NorriviaOnlinePortalUrl;
import de.norrivia.portal.ContentEncryptionKey;
import de.norrivia.portal.Document;
import de.norrivia.portal.NorriviaXmlSignature;
import de.norrivia.portal.PortalRequestBuilder;
import de.norrivia.portal.RecipientInfos;
import de.norrivia.portal.RequestToken;

import java.net.URL;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fachliches Interface für alle Domain Actions mit dem Norrivia Online Portal.
 */
public interface NorriviaOnlinePortal {

    /**
     * Stellt einen Antrag auf Erstausstellung von Zertifikaten.
     *
     * siehe {@link de.norrivia.portal.Portal#requestCertificate(String, byte[], URL, RequestToken, String)}
     */
    byte[] beantrageZertifikate(NorriviaOnlinePortalUrl norriviaOnlinePortalUrl, RequestToken requestToken, String aktivierungsId,
            byte[] certificateSigningRequest, String tokenSerialnumbers);

    /**
     * Stellt einen Antrag auf Erstellung von Zertifikaten.
     *
     * siehe {@link de.norrivia.portal.Portal#requestCertificate_tokenBinding(List, URL, RequestToken, String)}
     */
    byte[] beantrageZertifikate_tokenBinding(NorriviaOnlinePortalUrl norriviaOnlinePortalUrl, RequestToken requestToken, List<byte[]> certificateSigningRequest,
            String tokenSerialnumbers);

    /**
     * Returns nothing, so a failed registration can only reach the caller as an exception.
     */
    void registriereZertifikate(String aktivierungsId, byte[] authenticatedCertificates,
            NorriviaOnlinePortalUrl norriviaOnlinePortalUrl, RequestToken requestToken);

    void registriereZertifikate_tokenBinding(String tokenBindingVerifier, List<byte[]> certificates,
            NorriviaOnlinePortalUrl norriviaOnlinePortalUrl, RequestToken requestToken);

    byte[] verlaengereZertifikate(NorriviaOnlinePortalUrl norriviaOnlinePortalUrl, RequestToken requestToken, byte[] certificateSigningRequest);

    /**
     * LoginDataBuilder treats the returned String as Base64 and signs its decoded bytes.
     */
    String getRandom(NorriviaOnlinePortalUrl norriviaOnlinePortalUrl, RequestToken requestToken);

    /**
     * Takes no portal URL. The caller supplies the random and its signature, and commonName may be
     * null, as LoginDataBuilder passes for tokens that are not signature cards.
     */
    JSONObject buildLoginRequest(String trustedRandom, String signedTrustedRandom, RequestToken requestToken, PortalRequestBuilder.CommonName commonName,
            String ofd);

    JSONObject buildNorriviaXmlSignatureUploadRequest(NorriviaXmlSignature norriviaXmlSignature, RequestToken requestToken);

    List<Document> downloadDocuments(NorriviaOnlinePortalUrl norriviaOnlinePortalUrl, RequestToken requestToken);

    /**
     * Takes a ready URL instead of a NorriviaOnlinePortalUrl, so no conversion happens on the way.
     */
    List<RecipientInfos> downloadRecipientInfos(URL downloadRecipientsUrl, RequestToken requestToken);

    /**
     * Declares JSONException, while the two build methods above do not, so callers must handle it
     * here.
     */
    JSONObject getUploadContentEncryptionKeyRequest(List<ContentEncryptionKey> contentEncryptionKeys, RequestToken requestToken) throws JSONException;

    byte[] importiereZertifikate(NorriviaOnlinePortalUrl norriviaOnlinePortalUrl, RequestToken requestToken);

    void norriviaFitNorriviaXmlTest(byte[] signature, NorriviaOnlinePortalUrl norriviaOnlinePortalUrl, RequestToken requestToken);

    void pruefeAktivierungsdaten(String requestId, String random, byte[] hmac, NorriviaOnlinePortalUrl norriviaOnlinePortalUrl, RequestToken requestToken);
}
