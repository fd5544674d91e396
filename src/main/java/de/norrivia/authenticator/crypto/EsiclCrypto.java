/*
 * Implements Crypto by forwarding each interface method to the current token of the Config given
 * at construction. The token is looked up again on every call and nothing is cached, so changing
 * the config's current token sends all later calls to the new token. A few extra methods update or
 * query the token's PIN and reach its security device. PINs, data and exceptions pass through
 * unchanged, so each method fails exactly as the token's method of the same name does.
 */
package de.norrivia.authenticator.crypto;

import de.norrivia.authenticator.conf.BaseConfiguration;
import de.norrivia.authenticator.conf.Config;
import de.norrivia.authenticator.crypto.exceptions.CertificateSigningRequestGenerationFailedException;
import de.norrivia.authenticator.crypto.exceptions.DecryptFailedException;
import de.norrivia.authenticator.token.AbstractToken;
import de.norrivia.client.shared.Constants;
import de.norrivia.client.shared.DsigSignatureInfo;
import de.norrivia.client.shared.RegistrationInfo;
import de.norrivia.client.shared.RegistrationStepListener;
import de.norrivia.client.shared.exceptions.PinIncorrectException;
import de.norrivia.client.shared.exceptions.PinLockedException;
import de.norrivia.client.shared.exceptions.SecurityDeviceException;

import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javafx.scene.control.Label;
import javafx.scene.layout.StackPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EsiclCrypto implements Crypto {
	private static Logger LOGGER = LoggerFactory.getLogger(EsiclCrypto.class);
	/**
	 * Set only by the constructor. Every method that uses getConfig dereferences it, so a null
	 * Config fails with a NullPointerException on first use.
	 */
	private Config config = null;

	public Config getConfig() {
		return config;
	}

	public void updatePin(String pin) {
		getConfig().getCurrentToken().updatePin(pin);
	}

	/**
	 * Goes through BaseConfiguration.getConfig() rather than the config field, so it acts on the
	 * globally configured current token and returns whatever int that token's setPin(wrapper)
	 * returns.
	 */
	public int setPin(StackPane wrapper, Label statusLabel, String s) {
		return BaseConfiguration.getConfig().getCurrentToken().setPin(wrapper);
	}

	public EsiclCrypto(Config config) {
		this.config = config;
	}

	public Constants.PinState getPinStatus() throws SecurityDeviceException {
		return getConfig().getCurrentToken().getPinStatus();
	}

	@Override
	public byte[] getEncryptionCertificate(String pin) {
		return getConfig().getCurrentToken().getEncryptionCertificate(pin);
	}

	@Override
	public X509Certificate getEncryptionX509Certificate(String pin) throws CertificateException {
		return getConfig().getCurrentToken().getEncryptionX509Certificate(pin);
	}

	@Override
	public DsigSignatureInfo signNorriviaXml(byte[] xmlDataToSign, char[] pin) {
		return getConfig().getCurrentToken().signNorriviaXml(xmlDataToSign, pin);
	}

	@Override
	public String calculateFingerPrint(byte[] certificateDer) {
		return getConfig().getCurrentToken().calculateFingerPrint(certificateDer);
	}

	@Override
	public byte[] signNorriviaXmlWithXmlResult(byte[] xmlDataToSign, char[] pin) {
		return getConfig().getCurrentToken().signNorriviaXmlWithXmlResult(xmlDataToSign, pin);
	}



	public void getAppletVersion() throws SecurityDeviceException {
		getConfig().getCurrentToken().getSecurityDevice();
	}


	public void getAppletIDFromToken() throws SecurityDeviceException {
		getConfig().getCurrentToken();
		// Passes the current token's security device to the static
		// AbstractToken.getAppletIDFromToken. The declared SecurityDeviceException comes from
		// these token calls and reaches the caller unchanged.
		AbstractToken.getAppletIDFromToken(getConfig().getCurrentToken().getSecurityDevice());
	}

	@Override
	public byte[] decrypt(final byte[] encryptedData, char[] pin) throws DecryptFailedException {
		return  getConfig().getCurrentToken().decrypt(encryptedData, pin);
	}

	@Override
	public void saveCertificates(final byte[] certficatesFromWiesel, char[] pin) {
		getConfig().getCurrentToken().saveCertificates(certficatesFromWiesel, pin);
	}

	@Override
	public RegistrationInfo createCSR(char[] pin, EsiclCSRInfo esiclCSRInfo, RegistrationStepListener registrationStepListener)
			throws CertificateSigningRequestGenerationFailedException {
		return getConfig().getCurrentToken().createCSR(pin, esiclCSRInfo, registrationStepListener);
	}

	@Override
	public byte[] cmsAuthenticateCertificates(char[] pin, EsiclCSRInfo esiclCSRInfo)
			throws CertificateSigningRequestGenerationFailedException {
		return getConfig().getCurrentToken().cmsAuthenticateCertificates(pin, esiclCSRInfo);
	}

	@Override
	public byte[] createCertificateSigningRequest(char[] pin)
			throws CertificateSigningRequestGenerationFailedException, PinIncorrectException, PinLockedException, Exception {
		return getConfig().getCurrentToken().createCertificateSigningRequest(pin);
	}

	@Override
	public byte[] getContentEncryptionKey(byte[] recipientEncryptedKey, char[] pin)
			throws SecurityDeviceException, GeneralSecurityException {
		return getConfig().getCurrentToken().getContentEncryptionKey(recipientEncryptedKey, pin);
	}

}
