/*
 * Holds the values that one certificate request needs: the activation code and id, the account id,
 * an optional common name, and a token-binding verifier with its challenge digest algorithm.
 * Callers fill it through setters and pass it to createCSR or cmsAuthenticateCertificates on
 * Crypto. isTokenBinding tells whether both token-binding values are present.
 */
package de.norrivia.authenticator.crypto;

import de.norrivia.authenticator.utils.StringUtils;

import org.json.JSONObject;

public class EsiclCSRInfo {
	private String activationCode;
	private String activationId;
	private String accountId;
	private String commonName = null;

	private String tokenBindingVerifier;
	private String tokenBindingChallengeDigestAlgorithm;

	public void setActivationCode(String activationCode) {
		this.activationCode = activationCode;
	}

	public void setActivationId(String activationId) {
		this.activationId = activationId;
	}

	public String getAccountId() {
		return accountId;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	public String getActivationCode() {
		return activationCode;
	}

	public String getActivationId() {
		return activationId;
	}

	public String getCommonName() {
		return commonName;
	}

	public void setCommonName(String commonName) {
		this.commonName = commonName;
	}

	public void setTokenBindingChallengeDigestAlgorithm(String tokenBindingChallengeDigestAlgorithm) {
		this.tokenBindingChallengeDigestAlgorithm = tokenBindingChallengeDigestAlgorithm;
	}

	public String getTokenBindingChallengeDigestAlgorithm() {
		return tokenBindingChallengeDigestAlgorithm;
	}

	public void setTokenBindingVerifier(String tokenBindingVerifier) {
		this.tokenBindingVerifier = tokenBindingVerifier;
	}

	public String getTokenBindingVerifier() {
		return tokenBindingVerifier;
	}

	/**
	 * True only when both the verifier and the digest algorithm pass StringUtils.isNotBlank, so
	 * setting one of them without the other counts as no token binding.
	 */
	public boolean isTokenBinding() {
		return StringUtils.isNotBlank(getTokenBindingVerifier()) && StringUtils.isNotBlank(getTokenBindingChallengeDigestAlgorithm());
	}

	@Override
	public String toString() {
		// new JSONObject(this) builds its entries from the public getters, so the output also gets
		// a tokenBinding entry from isTokenBinding, and org.json leaves out any getter that
		// returns null.
		JSONObject j = new JSONObject(this);
		return j.toString();
	}
}
