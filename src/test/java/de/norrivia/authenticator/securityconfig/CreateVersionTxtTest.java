/*
 * Runs CreateVersionTxt.main with version 1.2.3 on a temporary folder that holds four dummy
 * installers and a Version.txt template with six os entries. Version.txt.prod must then carry the
 * version. Its linux64 entry must carry the installer's ChecksumMatcher checksum and a URL of
 * NORRIVIA_URL plus the file name. The first entry of Version.txt.test must point to a file in the
 * folder. Checksums.txt must contain the SHA3-512 checksum of the Linux installer.
 */
package de.norrivia.authenticator.securityconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.norrivia.authenticator.updater.ChecksumMatcher;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CreateVersionTxtTest {

	@Rule
	public TemporaryFolder ordner = new TemporaryFolder();

	@Test
	public void schreibtPruefsummenDerInstallerInVersionTxtUndChecksumsTxt() throws Exception {
		File dir = ordner.getRoot();
		for (String installer : new String[] {"NorriviaAuthenticator_windows-x64_1_2_3.exe", "NorriviaAuthenticator_macos_1_2_3.dmg",
				"NorriviaAuthenticator_unix_1_2_3_x64.sh", "norrivia-authenticator-test-1.2.3_x64.exe"}) {
			// Each file's content includes its own name, so all installers, and therefore their
			// checksums, differ.
			Files.writeString(new File(dir, installer).toPath(), "Inhalt " + installer);
		}
		JSONArray os = new JSONArray();
		for (String name : new String[] {"Win10x64", "Win7x64", "Win81x64", "Win11x64", "MacOS", "linux64"}) {
			os.put(new JSONObject().put("osName", name).put("bitness", 64));
		}
		Files.writeString(new File(dir, "Version.txt").toPath(), new JSONObject().put("version", "").put("versionsbeschreibung", "")
				.put("securityupdate", false).put("os", os).toString());

		CreateVersionTxt.main(new String[] {dir.getAbsolutePath(), "1.2.3"});

		File linux = new File(dir, "NorriviaAuthenticator_unix_1_2_3_x64.sh");
		JSONObject prod = new JSONObject(Files.readString(new File(dir, "Version.txt.prod").toPath()));
		// Index 5 is linux64 because the template lists it sixth; the output is expected to keep
		// the order of the os entries.
		JSONObject linuxEintrag = prod.getJSONArray("os").getJSONObject(5);
		assertEquals("linux64", linuxEintrag.getString("osName"));
		assertEquals(new ChecksumMatcher().calcChecksumString(linux), linuxEintrag.getString("checksum"));
		assertEquals(CreateVersionTxt.NORRIVIA_URL + linux.getName(), linuxEintrag.getString("url"));
		assertEquals("1.2.3", prod.getString("version"));
		String testUrl = new JSONObject(Files.readString(new File(dir, "Version.txt.test").toPath())).getJSONArray("os").getJSONObject(0).getString("url");
		// Removing the NORRIVIA_URL prefix leaves a file name that must exist in the folder.
		assertTrue(testUrl, new File(dir, testUrl.substring(CreateVersionTxt.NORRIVIA_URL.length())).isFile());
		String checksums = Files.readString(new File(dir, "Checksums.txt").toPath());
		assertTrue(checksums.contains(Checksum.fromFile(linux, Checksum.SHA3_512).toString()));
	}
}
