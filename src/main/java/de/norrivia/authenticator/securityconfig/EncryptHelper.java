/*
 * Reads an RSA private key from PEM and uses it to reverse EncryptFingerprints.encrypt: unwrap the
 * AES key, then decrypt and authenticate the data.
 */
package de.norrivia.authenticator.securityconfig;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;

/**
 * Entschlüsselt eine mit {@link EncryptFingerprints#encrypt} erzeugte Fingerprint-Datei.
 */
public final class EncryptHelper {

	private EncryptHelper() {
	}

	/**
	 * @param pem privater RSA-Schlüssel im PEM-Format (PKCS#8 oder PKCS#1)
	 */
	public static PrivateKey getPrivateKeyFromInputStream(InputStream pem) throws IOException {
		// Closing the parser also closes the reader and with it the caller's stream.
		try (PEMParser parser = new PEMParser(new InputStreamReader(pem, StandardCharsets.US_ASCII))) {
			Object object = parser.readObject();
			JcaPEMKeyConverter converter = new JcaPEMKeyConverter();
			// Unencrypted PKCS#1 keys parse as key pairs and PKCS#8 keys as PrivateKeyInfo; an
			// empty stream gives null and, like any other object, falls through to the
			// IOException.
			if (object instanceof PEMKeyPair keyPair) {
				return converter.getKeyPair(keyPair).getPrivate();
			}
			if (object instanceof PrivateKeyInfo privateKeyInfo) {
				return converter.getPrivateKey(privateKeyInfo);
			}
			throw new IOException("Kein privater Schlüssel im PEM gefunden");
		}
	}

	public static String decrypt(PrivateKey privateKey, String filePath) throws IOException, GeneralSecurityException {
		// Splitting on any whitespace after trim also accepts CRLF line ends or a trailing
		// newline; parts[0] is the wrapped key, parts[1] IV plus data, and a file with fewer parts
		// fails with ArrayIndexOutOfBoundsException.
		String[] parts = Files.readString(Path.of(filePath), StandardCharsets.US_ASCII).trim().split("\\s+");
		Base64.Decoder base64 = Base64.getDecoder();

		Cipher rsa = Cipher.getInstance(EncryptFingerprints.RSA_TRANSFORMATION);
		rsa.init(Cipher.DECRYPT_MODE, privateKey);
		// A private key that does not match the wrapping public key fails here with a
		// GeneralSecurityException from the OAEP check.
		SecretKeySpec aesKey = new SecretKeySpec(rsa.doFinal(base64.decode(parts[0])), "AES");

		byte[] ivAndData = base64.decode(parts[1]);
		Cipher aes = Cipher.getInstance(EncryptFingerprints.AES_TRANSFORMATION);
		aes.init(Cipher.DECRYPT_MODE, aesKey, new GCMParameterSpec(128, ivAndData, 0, EncryptFingerprints.IV_LENGTH));
		// A changed byte in IV, data or tag fails the GCM check with AEADBadTagException instead
		// of returning altered text.
		byte[] plain = aes.doFinal(ivAndData, EncryptFingerprints.IV_LENGTH, ivAndData.length - EncryptFingerprints.IV_LENGTH);
		return new String(plain, StandardCharsets.UTF_8);
	}
}
