package de.norrivia.authenticator.updater;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

public class ChecksumMatcherTest {

	@Test
	public void erkenntPassendeUndAbweichendeChecksumme() throws Exception {
		File installer = File.createTempFile("installer", ".sh");
		installer.deleteOnExit();
		Files.write(installer.toPath(), "abc".getBytes(StandardCharsets.US_ASCII));

		ChecksumMatcher matcher = new ChecksumMatcher();
		// SHA-256 von "abc"
		assertTrue(matcher.hasChecksum(installer, "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad"));
		assertFalse(matcher.hasChecksum(installer, "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ae"));
	}
}
