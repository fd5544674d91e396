/*
 * Top-level answer of the version check: offered version string, per-OS entries, security-update
 * flag and version description. fromJson reads all four keys as required, so a missing one fails
 * with JSONException. The "os" array is handed to VersionCheckOsResult.fromJson, and
 * UpdateOsMatcher later scans getOs() for the entry of the running system.
 */
package de.norrivia.authenticator.updater;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Datenobjekt für die Antwort auf die Anfrage nach Update-Möglichkeiten.
 */
public class VersionCheckResult {

	private String version;

	private List<VersionCheckOsResult> os;

	/**
	 * Boxed Boolean, so it is null until set; fromJson always sets it.
	 */
	private Boolean securityupdate;

	private String versionsbeschreibung;

	public static VersionCheckResult fromJson(final JSONObject json) throws JSONException {

		final VersionCheckResult result = new VersionCheckResult();

		result.setVersion(json.getString("version"));
		// Entries keep the order of the JSON array, which decides which entry UpdateOsMatcher
		// finds first.
		result.setOs(VersionCheckOsResult.fromJson(json.getJSONArray("os")));
		result.setVersionsbeschreibung(json.getString("versionsbeschreibung"));
		result.setSecurityupdate(json.getBoolean("securityupdate"));

		return result;
	}

	/**
	 * @return Versionsnummer eines verfügbaren Updates als String
	 */
	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public List<VersionCheckOsResult> getOs() {
		return os;
	}

	public void setOs(List<VersionCheckOsResult> os) {
		this.os = os;
	}

	public Boolean getSecurityupdate() {
		return securityupdate;
	}

	public void setSecurityupdate(Boolean securityupdate) {
		this.securityupdate = securityupdate;
	}

	public String getVersionsbeschreibung() {
		return versionsbeschreibung;
	}

	public void setVersionsbeschreibung(String versionsbeschreibung) {
		this.versionsbeschreibung = versionsbeschreibung;
	}

	/**
	 * Entries are rendered through VersionCheckOsResult.toString, so their bitness is not shown.
	 */
	@Override
	public String toString() {
		return "VersionCheckResult{" +
				"version='" + version + '\'' +
				", os='" + os.toString() + '\'' +
				", securityupdate=" + securityupdate +
				", versionsbeschreibung='" + versionsbeschreibung + '\'' +
				'}';
	}
}
