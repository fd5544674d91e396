/*
 * Builds the portal login request in three steps. It fetches a Base64 random from the portal and
 * signs the decoded bytes with the token using the PIN. The portal then builds the JSON from the
 * random, the Base64 signature, the request token, an optional common name and the serial numbers,
 * and the JSON is wrapped as a LoginRequest. Signing uses the token given to the constructor,
 * while the common name comes from the current token in the global configuration.
 */
package de.norrivia.authenticator.domain.usecases;

import de.norrivia.authenticator.conf.Config;
import de.norrivia.authenticator.domain.configuration.AuthenticatorConfiguration;
import de.norrivia.authenticator.domain.elsteronlineportal.NorriviaOnlinePortal;
import de.norrivia.authenticator.domain.valueobjects.NorriviaOnlinePortalUrl;
import de.norrivia.authenticator.domain.valueobjects.LoginRequest;
import de.norrivia.authenticator.token.SignaturkarteToken;
import de.norrivia.authenticator.token.Token;
import de.norrivia.portal.PortalRequestBuilder;
import de.norrivia.portal.RequestToken;

import java.util.Base64;

import org.json.JSONObject;

public final class LoginDataBuilder {

    private final NorriviaOnlinePortal norriviaOnlinePortal;

    private final Token token;

    public LoginDataBuilder(NorriviaOnlinePortal norriviaOnlinePortal, Token token) {
        this.norriviaOnlinePortal = norriviaOnlinePortal;
        this.token = token;
    }

    public LoginRequest buildLoginRequest(NorriviaOnlinePortalUrl norriviaOnlinePortalUrl, RequestToken requestToken, char[] pin, String tokenSerialnumbers) {
        // The same random value is signed and also sent unchanged in the request.
        final String challengeB64 = retrieveTrustedRandomFromNorriviaOnlinePortal(norriviaOnlinePortalUrl, requestToken);

        final String signedTrustedRandom = signTrustedRandom(pin, challengeB64);
        final PortalRequestBuilder.CommonName commonName = getCommonName(pin);

        final JSONObject jsonObject = norriviaOnlinePortal.buildLoginRequest(challengeB64, signedTrustedRandom, requestToken, commonName, tokenSerialnumbers);
        final LoginRequest loginRequest = LoginRequest.fromJsonObject(jsonObject);

        return loginRequest;
    }

    private PortalRequestBuilder.CommonName getCommonName(char[] pin) {
        final Config config = AuthenticatorConfiguration.getOldConfig();
        // Only a SignaturkarteToken supplies a common name. For any other current token, or none,
        // this returns null and the request is built without one.
        if (config.getCurrentToken() instanceof SignaturkarteToken) {
            final SignaturkarteToken st = (SignaturkarteToken)config.getCurrentToken();
            final String commonName = st.getCommonName(new String(pin));
            return new PortalRequestBuilder.CommonName(commonName);
        }
        return null;
    }

    private String signTrustedRandom(char[] pin, String challengeB64) {
        final Base64.Decoder decoder = Base64.getDecoder();
        // Throws IllegalArgumentException if the portal's random is not valid Base64.
        final byte[] challengeB64Bytes = decoder.decode(challengeB64);
        final byte[] bytes = token.sign(challengeB64Bytes, pin);
        final Base64.Encoder encoder = Base64.getEncoder();
        final String signedTrustedRandom = encoder.encodeToString(bytes);
        return signedTrustedRandom;
    }

    private String retrieveTrustedRandomFromNorriviaOnlinePortal(NorriviaOnlinePortalUrl norriviaOnlinePortalUrl, RequestToken requestToken) {
        return norriviaOnlinePortal.getRandom(norriviaOnlinePortalUrl, requestToken);
    }
}
