package de.norrivia.authenticator.domain.usecases;

import de.norrivia.authenticator.domain.configuration.AuthenticatorConfiguration;
import de.norrivia.authenticator.domain.valueobjects.NorriviaOnlinePortalUrl;
import de.norrivia.authenticator.token.Token;
import de.norrivia.portal.RequestToken;

import java.util.Base64;

/**
 * Stateless static helpers for the trusted-random challenge and its signature.
 */
public class SignHelper {
	
	/**
	 * Signiert ein Trusted Random mit der PIN, dem Challenge-Base64-Wert und dem ausgesuchten Token.
	 * 
	 * @param pin
	 * @param challengeB64
	 * @param token
	 * @return das signierte Trusted Random in einem Base64-kodierten String
	 */
	public static String signTrustedRandom(char[] pin, String challengeB64, Token token) {
	
		// Den String ohne Modifikationen (bis auf das Base64-Decoding) signieren.
		Base64.Decoder decoder = Base64.getDecoder();
		// decode throws IllegalArgumentException on input that is not valid Base64. The token
		// signs the decoded raw bytes.
		byte[] challengeB64Bytes = decoder.decode(challengeB64);
		byte[] bytes = token.sign(challengeB64Bytes, pin);
		Base64.Encoder encoder = Base64.getEncoder();
		// The signature is returned as standard Base64 with padding.
		return encoder.encodeToString(bytes);
	}
	
	/**
	 * Weiterleiter der Abfrage nach einem Trusted Random bei einem Norrivia Online Portal.
	 * 
	 * @param norriviaOnlinePortalUrl
	 *          Url zum Norrivia Online Portal
	 * @param requestToken
	 *          RequestToken des Portals
	 * @return ein Trusted Random (Base64-kodiert)
	 */
	public static String retrieveTrustedRandomFromNorriviaOnlinePortal(NorriviaOnlinePortalUrl norriviaOnlinePortalUrl,
			RequestToken requestToken) {
		// The result must be Base64, because signTrustedRandom decodes it before signing.
		return AuthenticatorConfiguration.getPortal().getRandom(norriviaOnlinePortalUrl, requestToken);
	}

}
