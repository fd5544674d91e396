/*
 * Encrypts and decrypts a stored password with AES-GCM under a fixed key, packing a random IV and
 * the ciphertext into one Base64 string. Both methods share the transformation, IV length and key,
 * so a value only decrypts with the same constants it was written with.
 */
package de.norrivia.authenticator.conf;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Umkehrbare Verschlüsselung des gespeicherten Proxy-Passworts (AES-GCM mit festem Schlüssel, Ergebnis Base64).
 * Das ist nur eine Verschleierung in der app.properties, kein Schutz gegen einen Angreifer mit Zugriff auf das Programm.
 */
public class EasySymmetricCryptHelper {

	private static final Logger LOGGER = LoggerFactory.getLogger(EasySymmetricCryptHelper.class);
	private static final String TRANSFORMATION = "AES/GCM/NoPadding";
	private static final int IV_LENGTH = 12;
	private static final SecretKeySpec KEY = new SecretKeySpec(
			"NorriviaAuthenticator-ProxyPwd!!".getBytes(StandardCharsets.US_ASCII), "AES");

	public String encrypt(String plain) {
		if (plain == null || plain.isEmpty()) {
			return "";
		}
		try {
			byte[] iv = new byte[IV_LENGTH];
			// A fresh random IV per call means the same password encrypts to a different string
			// each time.
			new SecureRandom().nextBytes(iv);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, KEY, new GCMParameterSpec(128, iv));
			// doFinal appends the 128-bit GCM tag, so a 5-byte password gives 21 bytes here, and
			// then 12 + 21 = 33 bytes, or 44 Base64 characters.
			byte[] encrypted = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
			return Base64.getEncoder().encodeToString(ByteBuffer.allocate(IV_LENGTH + encrypted.length).put(iv).put(encrypted).array());
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("Verschlüsselung nicht möglich", e);
		}
	}

	/**
	 * @return der Klartext; "" für null, "" oder einen nicht entschlüsselbaren Wert
	 */
	public String decrypt(String cipherText) {
		if (cipherText == null || cipherText.isEmpty()) {
			return "";
		}
		try {
			byte[] data = Base64.getDecoder().decode(cipherText);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			// The first 12 decoded bytes are the IV; input shorter than that makes the spec throw
			// IllegalArgumentException, which is caught below.
			cipher.init(Cipher.DECRYPT_MODE, KEY, new GCMParameterSpec(128, data, 0, IV_LENGTH));
			return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			// Bad Base64, a too short value and a failed tag check all end here; only the
			// exception text is logged, and the caller gets an empty string, as for a missing
			// password.
			LOGGER.warn("Gespeichertes Passwort konnte nicht entschlüsselt werden: {}", e.toString());
			return "";
		}
	}
}
