/*
 * PLATZHALTER der Portal-Client-Bibliothek de.norrivia.portal (Mein NORRIVIA), die hier nicht verfügbar ist.
 */
package de.norrivia.portal;

import de.norrivia.authenticator.conf.Config;
import de.norrivia.authenticator.conf.Constants;

import org.json.JSONObject;

/**
 * Baut die JSON-Anfragen, die der Browser an das Portal sendet.
 */
public class PortalRequestBuilder {

    public PortalRequestBuilder(Config config) {
    }

    public JSONObject buildVerknuepfeHandelndePersonRequest(String trustedRandom, String signedTrustedRandom, RequestToken requestToken) {
        return signedRandomRequest(trustedRandom, signedTrustedRandom, requestToken);
    }

    static JSONObject signedRandomRequest(String trustedRandom, String signedTrustedRandom, RequestToken requestToken) {
        return new JSONObject()
                .put(Constants.CHALLENGE_JSON_KEY, trustedRandom)
                .put(Constants.SIGNED_CHALLENGE_JSON_KEY, signedTrustedRandom)
                .put(Constants.StageProperties.REQUEST_TOKEN, requestToken.asString());
    }

    /** Common Name des Zertifikats einer Signaturkarte. */
    public static class CommonName {
        final String commonName;

        public CommonName(String commonName) {
            this.commonName = commonName;
        }
    }
}
