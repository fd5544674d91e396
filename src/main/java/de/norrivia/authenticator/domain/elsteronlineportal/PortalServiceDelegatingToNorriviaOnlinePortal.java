/*
 * Adapts the Portal client to the NorriviaOnlinePortal interface by forwarding each call. Domain
 * URL objects become java.net.URL through asJsonApiUrl before the call, and other arguments and
 * results pass through as they are. The two JSON build methods turn the checked JSONException into
 * an unchecked UnsupportedOperationException, while getUploadContentEncryptionKeyRequest lets it
 * propagate. The only state is the wrapped Portal.
 */
package de.norrivia.authenticator.domain.elsteronlineportal;

import de.norrivia.authenticator.domain.valueobjects.NorriviaOnlinePortalUrl;
import de.norrivia.portal.ContentEncryptionKey;
import de.norrivia.portal.Document;
import de.norrivia.portal.NorriviaXmlSignature;
import de.norrivia.portal.Portal;
import de.norrivia.portal.PortalRequestBuilder;
import de.norrivia.portal.RecipientInfos;
import de.norrivia.portal.RequestToken;

import java.net.URL;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Default Implementation, delegiert an den Portal type.
 *
 * Hat die Aufgabe die Abgrenzung und Typen vom Norrivia Online Portal vor der Domain-Logik zu verstecken.
 */
class PortalServiceDelegatingToNorriviaOnlinePortal implements NorriviaOnlinePortal {

    private final Portal portal;

    /**
     * Stores the portal as given. A null portal only fails later, with a NullPointerException on
     * the first delegated call.
     */
    PortalServiceDelegatingToNorriviaOnlinePortal(Portal portal) {
        this.portal = portal;
    }

    @Override
    public byte[] beantrageZertifikate(NorriviaOnlinePortalUrl norriviaOnlinePortalUrl, RequestToken requestToken, String aktivierungsId,
            byte[] certificateSigningRequest, String tokenSerialnumbers) {
        final URL url = toUrl(norriviaOnlinePortalUrl);
        // The Portal argument order differs from this method's: the activation id and CSR come
        // first, then the URL, the token and the serial numbers.
        final byte[] response = portal.requestCertificate(aktivierungsId, certificateSigningRequest, url, requestToken, tokenSerialnumbers);
        return response;
    }

    @Override
    public byte[] beantrageZertifikate_tokenBinding(NorriviaOnlinePortalUrl norriviaOnlinePortalUrl, RequestToken requestToken, List<byte[]> certificateSigningRequest,
            String tokenSerialnumbers) {
        final URL url = toUrl(norriviaOnlinePortalUrl);
        // Sends the whole CSR list in one call and returns the portal's single response array.
        final byte[] response = portal.requestCertificate_tokenBinding(certificateSigningRequest, url, requestToken, tokenSerialnumbers);
        return response;
    }

    @Override
    public void registriereZertifikate(String aktivierungsId, byte[] authenticatedCertificates, NorriviaOnlinePortalUrl norriviaOnlinePortalUrl,
            RequestToken requestToken) {
        // Nothing is returned, so portal errors reach the caller only as exceptions from
        // registerCertificates.
        portal.registerCertificates(aktivierungsId, authenticatedCertificates, norriviaOnlinePortalUrl.asJsonApiUrl(), requestToken);
    }

    @Override
    public void registriereZertifikate_tokenBinding(String tokenBindingVerifier, List<byte[]> certificates, NorriviaOnlinePortalUrl norriviaOnlinePortalUrl,
            RequestToken requestToken) {
        portal.registerCertificates_tokenBinding(tokenBindingVerifier, certificates, norriviaOnlinePortalUrl.asJsonApiUrl(), requestToken);
    }

    @Override
    public byte[] verlaengereZertifikate(NorriviaOnlinePortalUrl norriviaOnlinePortalUrl, RequestToken requestToken, byte[] certificateSigningRequest) {
        final URL url = toUrl(norriviaOnlinePortalUrl);
        // Renewal passes only the CSR, URL and token; there is no activation id or serial numbers
        // here.
        final byte[] response = portal.renewCertificates(certificateSigningRequest, url, requestToken);
        return response;
    }

    @Override
    public String getRandom(NorriviaOnlinePortalUrl norriviaOnlinePortalUrl, RequestToken requestToken) {
        final URL url = toUrl(norriviaOnlinePortalUrl);
        final String random = portal.getRandom(url, requestToken);
        return random;
    }

    @Override
    public JSONObject buildLoginRequest(String trustedRandom, String signedTrustedRandom, RequestToken token, PortalRequestBuilder.CommonName commonName,
            String tokenSerialnumbers) {
        try {
            // The token serial numbers go last, after the common name, which may be null.
            final JSONObject loginRequest = portal.getLoginRequest(trustedRandom, signedTrustedRandom, token, commonName, tokenSerialnumbers);
            return loginRequest;
        } catch (JSONException e) {
            // Turns the checked JSONException into an unchecked one and keeps it as the cause,
            // which lets the interface method omit a throws clause.
            throw new UnsupportedOperationException("Could not build json login data because of a json framework error: " + e.getMessage(), e);
        }
    }

    @Override
    public JSONObject buildNorriviaXmlSignatureUploadRequest(NorriviaXmlSignature norriviaXmlSignature, RequestToken token) {
        try {
            return portal.getNorriviaXmlSignatureUploadRequest(norriviaXmlSignature, token);
        } catch (JSONException e) {
            // Same wrapping as in buildLoginRequest, with the JSON error kept as cause.
            throw new UnsupportedOperationException("Could not build json login data because of a json framework error" + e.getMessage(), e);
        }
    }

    @Override
    public List<Document> downloadDocuments(NorriviaOnlinePortalUrl norriviaOnlinePortalUrl, RequestToken requestToken) {
        // Returns the portal's list directly.
        return portal.downloadDocuments(norriviaOnlinePortalUrl.asJsonApiUrl(), requestToken);
    }

    @Override
    public byte[] importiereZertifikate(NorriviaOnlinePortalUrl norriviaOnlinePortalUrl, RequestToken requestToken) {
        return portal.importiereZertifikate(norriviaOnlinePortalUrl.asJsonApiUrl(), requestToken);
    }

    @Override
    public void norriviaFitNorriviaXmlTest(byte[] signedXml, NorriviaOnlinePortalUrl norriviaOnlinePortalUrl, RequestToken requestToken) {
        portal.norriviaFitNorriviaXmlTest(signedXml, norriviaOnlinePortalUrl.asJsonApiUrl(), requestToken);
    }

    @Override
    public void pruefeAktivierungsdaten(String aktivierungsId, String trustedRandom, byte[] mac, NorriviaOnlinePortalUrl norriviaOnlinePortalUrl, RequestToken requestToken) {
        final URL url = toUrl(norriviaOnlinePortalUrl);
        // Forwards the activation id, the random and the MAC in that order, followed by the URL
        // and the token.
        portal.pruefeAktivierungsdaten(aktivierungsId, trustedRandom, mac, url, requestToken);
    }

    /**
     * Gives the same URL as calling asJsonApiUrl directly, which several methods in this class do.
     */
    private URL toUrl(NorriviaOnlinePortalUrl norriviaOnlinePortalUrl) {
        final URL url = norriviaOnlinePortalUrl.asJsonApiUrl();
        return url;
    }

    @Override
    public List<RecipientInfos> downloadRecipientInfos(URL downloadRecipientsUrl, RequestToken token) {
        // No conversion: the caller provides the recipients URL itself.
        return portal.downloadRecipientInfos(downloadRecipientsUrl, token);
    }

    @Override
    public JSONObject getUploadContentEncryptionKeyRequest(List<ContentEncryptionKey> contentEncryptionKeys, RequestToken token) throws JSONException {
        // JSONException propagates unwrapped here, unlike in the two build methods above.
        return portal.getUploadContentEncryptionKeyRequest(contentEncryptionKeys, token);
    }
}
