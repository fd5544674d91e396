package de.norrivia.authenticator.token;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.norrivia.authenticator.TestUmgebung;
import de.norrivia.authenticator.crypto.exceptions.DecryptFailedException;
import de.norrivia.authenticator.crypto.exceptions.SignFailedException;
import de.norrivia.client.shared.Constants;
import de.norrivia.client.shared.GenericSecurityDevice;
import de.norrivia.client.shared.exceptions.PinIncorrectException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SoftTokenTest {

	@ClassRule
	public static TemporaryFolder ordner = new TemporaryFolder();

	private static AbstractToken token;

	@BeforeClass
	public static void registrieren() throws Exception {
		token = TestUmgebung.registrierterSoftToken(new File(ordner.getRoot(), "neu.p12"));
	}

	@Test
	public void entschluesseltWasFuerSeinZertifikatVerschluesseltWurde() throws Exception {
		X509Certificate zertifikat = token.getEncryptionX509Certificate(TestUmgebung.PIN);
		byte[] klartext = "Steuerbescheid".getBytes(StandardCharsets.UTF_8);
		byte[] verschluesselt = GenericSecurityDevice.encrypt(klartext, new X509Certificate[] {zertifikat}, Constants.RSA_LEGACY_ENC_ALGORITHM);

		assertArrayEquals(klartext, token.decrypt(verschluesselt, TestUmgebung.PIN.toCharArray()));
	}

	@Test
	public void falschePinErgibtPinFehler() {
		try {
			token.sign("challenge".getBytes(StandardCharsets.UTF_8), "falsch".toCharArray());
			fail("Signatur mit falscher PIN");
		} catch (SignFailedException e) {
			assertTrue(e.getCause() instanceof PinIncorrectException);
		}
	}

	@Test
	public void pinAenderung() throws Exception {
		X509Certificate zertifikat = token.getEncryptionX509Certificate(TestUmgebung.PIN);
		byte[] verschluesselt = GenericSecurityDevice.encrypt(new byte[] {1, 2, 3}, new X509Certificate[] {zertifikat},
				Constants.RSA_LEGACY_ENC_ALGORITHM);

		token.changePin(TestUmgebung.PIN, "654321");
		try {
			assertArrayEquals(new byte[] {1, 2, 3}, token.decrypt(verschluesselt, "654321".toCharArray()));
			try {
				token.decrypt(verschluesselt, TestUmgebung.PIN.toCharArray());
				fail("alte PIN gilt noch");
			} catch (DecryptFailedException e) {
				assertEquals(PinIncorrectException.class, e.getCause().getClass());
			}
		} finally {
			token.changePin("654321", TestUmgebung.PIN);
		}
	}
}
