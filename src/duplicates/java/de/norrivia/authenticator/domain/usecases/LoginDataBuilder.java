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

import org.json.JSONObject;

/**
 * Diese Klasse verwaltet alle Daten für einen Norrivia Authentifizierungs-Request.
 */
public final class LoginDataBuilder {
	private final NorriviaOnlinePortal norriviaOnlinePortal;
	private final Token token;

	/**
	 * Erstellt einen neuen LoginDataBuilder. Dieser verwaltet alle Daten für einen Login-Request an das NorriviaOnline
	 * Portal.
	 * 
	 * @param norriviaOnlinePortal
	 * @param token
	 */
	public LoginDataBuilder(NorriviaOnlinePortal norriviaOnlinePortal, Token token) {
		this.norriviaOnlinePortal = norriviaOnlinePortal;
		this.token = token;
	}

	/**
	 * Erstellt einen Norrivia Authentifizierungs-Request-Objekt (unter anderem mit allen erforderlichen Signaturen).
	 * 
	 * @param norriviaOnlinePortalUrl
	 *          Url zum Norrivia Online Portal
	 * @param requestToken
	 *          RequestToken des Portals
	 * @param pin
	 *          PIN, nicht im String-Format, sondern als char[]
	 * @return ein Norrivia Authentifizierungs-Request-Objekt
	 */
	public LoginRequest buildLoginRequest(NorriviaOnlinePortalUrl norriviaOnlinePortalUrl, RequestToken requestToken, char[] pin,
			String tokenSerialnumbers) {
		// The challenge is fetched once and used twice, unchanged: it is signed, and it is sent in
		// the request, so the portal can match the signature to the random it issued.
		String challengeB64 = SignHelper.retrieveTrustedRandomFromNorriviaOnlinePortal(norriviaOnlinePortalUrl, requestToken);
		String signedTrustedRandom = SignHelper.signTrustedRandom(pin, challengeB64, token);
	
		// This is null for every token type except SignaturkarteToken, and the request is then
		// built without a common name.
		PortalRequestBuilder.CommonName commonName = getCommonName(pin);
		JSONObject jsonObject =
				norriviaOnlinePortal.buildLoginRequest(challengeB64, signedTrustedRandom, requestToken, commonName, tokenSerialnumbers);
		LoginRequest loginRequest = LoginRequest.fromJsonObject(jsonObject);
		return loginRequest;
	}

	private PortalRequestBuilder.CommonName getCommonName(char[] pin) {
		Config config = AuthenticatorConfiguration.getOldConfig();
		// The type check uses the token held in the configuration as the current token.
		if (config.getCurrentToken() instanceof SignaturkarteToken) {
			SignaturkarteToken st = (SignaturkarteToken) config.getCurrentToken();
			String commonName = st.getCommonName(new String(pin));
			return new PortalRequestBuilder.CommonName(commonName);
		}
		return null;
	}

}
