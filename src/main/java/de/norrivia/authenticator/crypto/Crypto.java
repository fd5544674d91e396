/*
 * Declares the operations the authenticator asks of a security token: decrypting data, getting a
 * content encryption key from a recipient's encrypted key, signing XML with the result as
 * DsigSignatureInfo or as bytes, creating certificate signing requests and CMS-authenticated
 * certificate data, saving and reading certificates, and fingerprinting a DER certificate. Most
 * methods take the PIN as an argument, so callers supply it on every call, and the interface
 * itself keeps no state.
 */
package de.norrivia.authenticator.crypto;

import de.norrivia.authenticator.crypto.exceptions.CertificateSigningRequestGenerationFailedException;
import de.norrivia.authenticator.crypto.exceptions.DecryptFailedException;
import de.norrivia.client.shared.DsigSignatureInfo;
import de.norrivia.client.shared.RegistrationInfo;
import de.norrivia.client.shared.RegistrationStepListener;
import de.norrivia.client.shared.exceptions.PinIncorrectException;
import de.norrivia.client.shared.exceptions.PinLockedException;
import de.norrivia.client.shared.exceptions.SecurityDeviceException;

import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

public interface Crypto {
	byte[] decrypt(final byte[] encryptedData, char[] pin) throws DecryptFailedException;

	void saveCertificates(final byte[] certficatesFromWiesel, char[] pin);

	/**
	 * Besides the named exceptions it also declares plain Exception, so every caller must catch or
	 * rethrow Exception itself.
	 */
	byte[] createCertificateSigningRequest(char[] pin) throws CertificateSigningRequestGenerationFailedException, PinIncorrectException, PinLockedException, Exception;

	/**
	 * This method and getEncryptionX509Certificate take the PIN as a String, while the other
	 * methods that take a PIN use char[].
	 */
	byte[] getEncryptionCertificate(String pin);

	RegistrationInfo createCSR(char[] pin, EsiclCSRInfo esiclCSRInfo, RegistrationStepListener registrationStepListener);

	DsigSignatureInfo signNorriviaXml(byte[] xmlDataToSign, char[] pin);

	byte[] getContentEncryptionKey(byte[] recipientEncryptedKey, char[] pin) throws SecurityDeviceException, GeneralSecurityException;

	String calculateFingerPrint(byte[] certificateDer);

	byte[] cmsAuthenticateCertificates(char[] pin, EsiclCSRInfo esiclCSRInfo);

	X509Certificate getEncryptionX509Certificate(String pin) throws CertificateException;

	byte[] signNorriviaXmlWithXmlResult(byte[] xmlDataToSign, char[] pin);
}
