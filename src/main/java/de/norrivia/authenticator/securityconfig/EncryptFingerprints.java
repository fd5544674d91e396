/*
 * Hybrid encryption of fingerprint data for the fingerprint tools: a public key is read from a
 * certificate, then encrypt seals the data with a new AES key and wraps that key with RSA.
 */
package de.norrivia.authenticator.securityconfig;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Verschlüsselt die Fingerprint-Datei hybrid: ein zufälliger AES-256-Schlüssel verschlüsselt die Daten (AES/GCM),
 * der RSA-Schlüssel (OAEP mit SHA-256) verschlüsselt den AES-Schlüssel.
 * Format (Text): Base64(RSA(AES-Schlüssel)) Zeilenumbruch Base64(IV[12] + Chiffrat). Umkehrung: {@link EncryptHelper#decrypt}.
 */
public final class EncryptFingerprints {

	/**
	 * Package-private so EncryptHelper decrypts with the same RSA and AES settings and IV length.
	 */
	static final String RSA_TRANSFORMATION = "RSA/ECB/OAEPWithSHA-256AndMGF1Padding";
	static final String AES_TRANSFORMATION = "AES/GCM/NoPadding";
	static final int IV_LENGTH = 12;

	private EncryptFingerprints() {
	}

	/**
	 * @param cerFile Zertifikat (X.509, DER oder PEM) mit dem öffentlichen Schlüssel
	 */
	public static PublicKey getPublicKeyFromPath(Path cerFile) throws IOException, GeneralSecurityException {
		try (InputStream in = Files.newInputStream(cerFile)) {
			// Only the first certificate in the file is read; the try block closes the stream.
			return CertificateFactory.getInstance("X.509").generateCertificate(in).getPublicKey();
		}
	}

	public static byte[] encrypt(PublicKey publicKey, byte[] data) throws GeneralSecurityException {
		KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
		// Each call makes a new 256-bit AES key, so two runs over the same data give different
		// files.
		keyGenerator.init(256);
		SecretKey aesKey = keyGenerator.generateKey();

		Cipher rsa = Cipher.getInstance(RSA_TRANSFORMATION);
		rsa.init(Cipher.ENCRYPT_MODE, publicKey);
		// The RSA output is as long as the key modulus, e.g. 256 bytes for a 2048-bit key.
		byte[] wrappedKey = rsa.doFinal(aesKey.getEncoded());

		byte[] iv = new byte[IV_LENGTH];
		new SecureRandom().nextBytes(iv);
		Cipher aes = Cipher.getInstance(AES_TRANSFORMATION);
		aes.init(Cipher.ENCRYPT_MODE, aesKey, new GCMParameterSpec(128, iv));
		// The GCM tag adds 16 bytes: 100 bytes of data become 116, then 128 with the IV, which is
		// 172 Base64 characters.
		byte[] encrypted = aes.doFinal(data);
		byte[] ivAndData = new byte[IV_LENGTH + encrypted.length];
		System.arraycopy(iv, 0, ivAndData, 0, IV_LENGTH);
		System.arraycopy(encrypted, 0, ivAndData, IV_LENGTH, encrypted.length);

		Base64.Encoder base64 = Base64.getEncoder();
		// Base64 output is pure ASCII, so the two lines encode without loss, and the newline
		// between them is where decrypt splits.
		return (base64.encodeToString(wrappedKey) + "\n" + base64.encodeToString(ivAndData)).getBytes(StandardCharsets.US_ASCII);
	}
}
