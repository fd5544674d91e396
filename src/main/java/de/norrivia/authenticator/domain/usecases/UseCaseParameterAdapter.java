/*
 * Reads the parameters of an incoming HTTP request and parses them into the value objects that use
 * case constructors receive. forRequest requires minVersion, redirectURL, requestToken and
 * minAppletVersion. tokenBindingVerifier is optional, and tokenBindingChallengeDigestAlgorithm is
 * required only when a verifier is present. The portal URL is derived from the redirect URL rather
 * than read from its own parameter. getDummy builds an instance with every field null. All fields
 * are final and have only getters.
 */
package de.norrivia.authenticator.domain.usecases;

import de.norrivia.authenticator.domain.valueobjects.ApplicationID;
import de.norrivia.authenticator.domain.valueobjects.NorriviaOnlinePortalUrl;
import de.norrivia.authenticator.domain.valueobjects.InvalidParameterException;
import de.norrivia.authenticator.domain.valueobjects.MinimalAppletVersion;
import de.norrivia.authenticator.domain.valueobjects.MinimalVersion;
import de.norrivia.authenticator.domain.valueobjects.RedirectUrl;
import de.norrivia.authenticator.domain.valueobjects.UseCaseParameter;
import de.norrivia.portal.AlgorithmId;
import de.norrivia.portal.RequestToken;
import de.norrivia.portal.TokenBindingVerifier;

import jakarta.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;

public final class UseCaseParameterAdapter {

    private final MinimalVersion minimalVersion;
    private final MinimalAppletVersion minimalAppletVersion;
    /**
     * Both factories pass null here, so getApplet returns null for every instance they build.
     */
    private final ApplicationID applicationIDList;
    private final RedirectUrl redirectUrl;
    private final NorriviaOnlinePortalUrl norriviaOnlinePortalUrl;
    private final RequestToken requestToken;
    private final TokenBindingVerifier tokenBindingVerifier;
    private final AlgorithmId algorithmId;

    private UseCaseParameterAdapter(MinimalVersion minimalVersion,
                                    MinimalAppletVersion minimalAppletVersion,
                                    ApplicationID applicationID,
                                    RedirectUrl redirectUrl,
                                    NorriviaOnlinePortalUrl norriviaOnlinePortalUrl,
                                    RequestToken requestToken,
                                    TokenBindingVerifier tokenBindingVerifier,
                                    AlgorithmId algorithmId) {
        this.minimalVersion = minimalVersion;
        this.minimalAppletVersion = minimalAppletVersion;
        this.applicationIDList = applicationID;
        this.redirectUrl = redirectUrl;
        this.norriviaOnlinePortalUrl = norriviaOnlinePortalUrl;
        this.requestToken = requestToken;
        this.tokenBindingVerifier = tokenBindingVerifier;
        this.algorithmId = algorithmId;
    }

    public RequestToken getRequestToken() {
        return requestToken;
    }

    public NorriviaOnlinePortalUrl getNorriviaOnlinePortalUrl() {
        return norriviaOnlinePortalUrl;
    }

    public RedirectUrl getRedirectUrl() {
        return redirectUrl;
    }

    public MinimalVersion getMinVersion() {
        return minimalVersion;
    }

    public MinimalAppletVersion getMinAppletVersion() {
        return minimalAppletVersion;
    }

    public ApplicationID getApplet() {
        return applicationIDList;
    }

    public TokenBindingVerifier getTokenBindingVerifier() {
        return tokenBindingVerifier;
    }

    public AlgorithmId getAlgorithmId() {
        return algorithmId;
    }

    /**
     * Required parameters are checked in order, and the first one that is missing or blank throws
     * before the rest are read. For example, a request with minVersion but no redirectURL fails
     * naming redirectURL, and requestToken is never examined.
     */
    public static UseCaseParameterAdapter forRequest(HttpServletRequest httpServletRequest) {
        UseCaseParameter useCaseParameterMinVersion = requiredParameterKey(httpServletRequest,
                                                                           "minVersion");
        MinimalVersion minimalVersion = MinimalVersion.parse(useCaseParameterMinVersion.asString());
        UseCaseParameter useCaseParameterRedirectUrl = requiredParameterKey(httpServletRequest,
                                                                            "redirectURL");
        // Unlike the version and token parameters, the parsed UseCaseParameter itself is passed
        // here rather than its string.
        RedirectUrl redirectUrl = RedirectUrl.parseRedirectUrl(useCaseParameterRedirectUrl);
        NorriviaOnlinePortalUrl norriviaOnlinePortalUrl = NorriviaOnlinePortalUrl.fromRedirectUrl(redirectUrl);
        UseCaseParameter useCaseParameterRequestToken = requiredParameterKey(httpServletRequest,
                                                                             "requestToken");
        RequestToken requestToken = RequestToken.parseRequestToken(useCaseParameterRequestToken.asString());
        UseCaseParameter useCaseParameterMinAppletVersion = requiredParameterKey(httpServletRequest,
                                                                                 "minAppletVersion");
        MinimalAppletVersion minimalAppletVersion = MinimalAppletVersion.parseMinimalVersion(
            useCaseParameterMinAppletVersion);
        // This parameter is optional: when it is absent the verifier stays null. A present but
        // blank value is not rejected here and goes on to TokenBindingVerifier.parse.
        UseCaseParameter useCaseParameterTokenBindingVerifier = byKey(httpServletRequest,
                                                                      "tokenBindingVerifier");
        TokenBindingVerifier tokenBindingVerifier;
        if (useCaseParameterTokenBindingVerifier == null) {
            tokenBindingVerifier = null;
        } else {
            tokenBindingVerifier = TokenBindingVerifier.parse(useCaseParameterTokenBindingVerifier.asString());
        }

        AlgorithmId algorithmId;
        // The algorithm is read only when a verifier was parsed; without a verifier, any algorithm
        // parameter in the request is ignored.
        if (tokenBindingVerifier != null) {
            UseCaseParameter useCaseParameterAlgorithmId = requiredParameterKey(httpServletRequest, "tokenBindingChallengeDigestAlgorithm");
            algorithmId = AlgorithmId.parse(useCaseParameterAlgorithmId.asString());
        } else {
            algorithmId = null;
        }

        return new UseCaseParameterAdapter(minimalVersion,
                                           minimalAppletVersion,
                                           null,
                                           redirectUrl,
                                           norriviaOnlinePortalUrl,
                                           requestToken,
                                           tokenBindingVerifier,
                                           algorithmId);
    }

    /**
     * Every getter of this instance returns null, and isTokenBinding returns false.
     */
    public static UseCaseParameterAdapter getDummy() {
        return new UseCaseParameterAdapter(null, null, null, null, null, null, null, null);
    }

    /**
     * An absent key throws MissingUseCaseParameterException naming the key and the request URI. A
     * present value that is empty or whitespace-only, as judged by StringUtils.isBlank, throws
     * InvalidParameterException. Both exception types must be unchecked, since the method declares
     * no throws clause.
     */
    private static UseCaseParameter requiredParameterKey(HttpServletRequest httpServletRequest, final String key) {
        UseCaseParameter useCaseParameter = byKey(httpServletRequest, key);

        if (useCaseParameter == null) {
            String requestURI = httpServletRequest.getRequestURI();
            throw MissingUseCaseParameterException.createMissingUseCaseParameterException(key, requestURI);
        } else if (StringUtils.isBlank(useCaseParameter.asString())) {
            throw new InvalidParameterException(key);
        }

        return useCaseParameter;
    }

    /**
     * HttpServletRequest.getParameter returns null for an absent key and the first value when the
     * key repeats; only non-null values are parsed.
     */
    private static UseCaseParameter byKey(HttpServletRequest httpServletRequest, final String key) {
        final String value = httpServletRequest.getParameter(key);
        if (value != null) {
            UseCaseParameter useCaseParameter = UseCaseParameter.parseUseCaseParameter(value);
            return useCaseParameter;
        }
        return null;
    }

    /**
     * Token binding applies only when both the verifier and the digest algorithm are present.
     */
    public boolean isTokenBinding() {
        return getTokenBindingVerifier() != null && getAlgorithmId() != null;
    }
}
