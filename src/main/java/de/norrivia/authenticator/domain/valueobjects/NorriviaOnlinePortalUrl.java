/*
 * Turns a redirect URL into the portal's JSON API URL and login submit URL, but only when the
 * redirect starts with one of the URLs expected by the security configuration. The match ignores
 * case, and the first matching entry is used. Both URLs are stored as strings and turned back into
 * URL objects when requested.
 */
package de.norrivia.authenticator.domain.valueobjects;

import de.norrivia.authenticator.securityconfig.SecurityConfiguration;
import de.norrivia.authenticator.util.Urler;
import de.norrivia.portal.exceptions.UnknownURLException;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

public final class NorriviaOnlinePortalUrl implements Serializable{

	private static final long serialVersionUID = -6502059156214470579L;
	private final String jsonApiUrl;
	private final String jsonSubmitUrl;

	private NorriviaOnlinePortalUrl(String jsonApiUrl, String jsonSubmitUrl) {
		this.jsonApiUrl = jsonApiUrl;
		this.jsonSubmitUrl = jsonSubmitUrl;
	}

	public static NorriviaOnlinePortalUrl fromRedirectUrl(RedirectUrl redirectUrl) {
		SecurityConfiguration securityConfig = SecurityConfiguration.getInstance();
		List<String> expectedUrls = securityConfig.getExpectedUrls();
		String redirectUrlAsString = redirectUrl.asString();
		for (String expectedUrl : expectedUrls) {
			String redirectUrlLowerCaseString = redirectUrl.toLowerCaseString();
			String expectedUrlToLowerCase = expectedUrl.toLowerCase();
			if (redirectUrlLowerCaseString.startsWith(expectedUrlToLowerCase)) {
				Urler urler = new Urler(redirectUrlAsString);
				URL portalServiceUrlAsUrl = urler.getJsonApiUrl();
				String portalServiceUrlAsString = portalServiceUrlAsUrl.toString();
				URL submitUrl = urler.getLoginSubmitUrl();
				String submitUrlAsString = submitUrl.toString();
				return new NorriviaOnlinePortalUrl(portalServiceUrlAsString, submitUrlAsString);
			}
		}

		String message = String.format("Invalid RedirectUrl %s", redirectUrlAsString);
		// If no expected URL matches, the redirect is rejected with UnknownURLException.
		throw new UnknownURLException(message);
	}

	public URL asJsonSubmitUrl() {
		return asUrl(jsonSubmitUrl);
	}

	public URL asJsonApiUrl() {
		return asUrl(jsonApiUrl);
	}

	private URL asUrl(String url) {
		try {
			return new URL(url);
		} catch (MalformedURLException e) {
			String message = String.format("Could not create java.net.Url from valid url string %s: ", url);
			// The stored strings came from URL objects, so a parse failure here is reported as an
			// unchecked UnsupportedOperationException.
			throw new UnsupportedOperationException(message + e.getMessage(), e);
		}
	}
}
