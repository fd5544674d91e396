/*
 * Creates a 2048-bit RSA key pair with a self-signed certificate, stored as DER in a .cer file,
 * and writes the private key as PEM. FingerprintHelper.perform receives the certificate path, the
 * output folder and a fingerprint JSON. The test decrypts the written file with the private key
 * and expects url and key back in the first fingerprints entry.
 */
package de.norrivia.authenticator.securityconfig;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FingerprintHelperTest {

	@Rule
	public TemporaryFolder ordner = new TemporaryFolder();

	@Test
	public void fingerprintDateiWirdVerschluesseltUndMitDemPrivatenSchluesselGelesen() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair kommunikation = generator.generateKeyPair();
		X500Name name = new X500Name("CN=Kommunikation");
		// Valid for one day, 86,400,000 milliseconds. Issuer and subject are the same name, so the
		// certificate is self-signed.
		byte[] zertifikat = new JcaX509v3CertificateBuilder(name, BigInteger.ONE, new Date(), new Date(System.currentTimeMillis() + 86_400_000L),
				name, kommunikation.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(kommunikation.getPrivate())).getEncoded();
		File oeffentlich = ordner.newFile("MeinNorrivia_54_0_0.cer");
		Files.write(oeffentlich.toPath(), zertifikat);
		File privat = ordner.newFile("MeinNorrivia.pem");
		try (JcaPEMWriter pem = new JcaPEMWriter(new FileWriter(privat))) {
			pem.writeObject(kommunikation.getPrivate());
		}

		JSONObject fingerprint = FingerprintHelper.createFingerprintJson("https://www.norrivia.de", "AB12");
		FingerprintHelper.perform(oeffentlich.toPath(), ordner.getRoot(), fingerprint);

		// The output name is expected to take its version from the certificate's file name, 54_0_0
		// becoming 54.0.0.
		File datei = new File(ordner.getRoot(), "NorriviaAuthenticator_54.0.0");
		String klartext = EncryptHelper.decrypt(EncryptHelper.getPrivateKeyFromInputStream(new FileInputStream(privat)), datei.getAbsolutePath());
		JSONObject gelesen = new JSONObject(klartext).getJSONArray("fingerprints").getJSONObject(0);
		assertEquals("https://www.norrivia.de", gelesen.getString("url"));
		assertEquals("AB12", gelesen.getString("key"));
	}
}
