/*
 * A CryptoException subtype that carries no extra data. In the code shown, EsiclCrypto declares it
 * on createCertificateSigningRequest, createCSR and cmsAuthenticateCertificates, and Crypto
 * declares it on createCertificateSigningRequest.
 */
package de.norrivia.authenticator.crypto.exceptions;

public class CertificateSigningRequestGenerationFailedException extends CryptoException {
	private static final long serialVersionUID = -638303096104712170L;

	/**
	 * Relies on CryptoException's no-argument constructor through the implicit super() call.
	 */
	public CertificateSigningRequestGenerationFailedException() {
	}

	public CertificateSigningRequestGenerationFailedException(String message) {
		super(message);
	}

	public CertificateSigningRequestGenerationFailedException(Throwable cause) {
		super(cause);
	}

	public CertificateSigningRequestGenerationFailedException(String message,
			Throwable cause) {
		super(message, cause);
	}

	public CertificateSigningRequestGenerationFailedException(String message,
			Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}
}
