/*
 * Holds one per-OS download entry of the version-check response: URL, checksum, OS name and an
 * optional bitness. fromJson turns each object of a JSON array into an entry, keeping array order.
 * "url", "checksum" and "osName" are required, and getString throws JSONException when one is
 * missing. "bitness" is read only when present and otherwise stays null, which UpdateOsMatcher
 * treats as fitting any bitness.
 */
package de.norrivia.authenticator.updater;

import de.norrivia.authenticator.utils.Bitness;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Datenobjekt für die Antwort auf die Anfrage nach Update-Möglichkeiten.
 */
public class VersionCheckOsResult {

	private String url;
	private String checksum;
	private String osName;
	private Bitness bitness;

	/**
	 * Used by fromJson, which fills the fields through the setters.
	 */
	public VersionCheckOsResult() {
	}

	/**
	 * Leaves bitness null, so such an entry fits any bitness.
	 */
	public VersionCheckOsResult(
			final String url,
			final String checksum,
			final String osName) {

		this.url = url;
		this.checksum = checksum;
		this.osName = osName;
	}

	public static List<VersionCheckOsResult> fromJson(final JSONArray json) throws JSONException {
		final List<VersionCheckOsResult> result = new ArrayList<>();

		for (int i=0; i<json.length(); i++) {
			final JSONObject jsonElement = json.getJSONObject(i);

			final VersionCheckOsResult element = new VersionCheckOsResult();

			element.setUrl(jsonElement.getString("url"));
			element.setChecksum(jsonElement.getString("checksum"));
			element.setOsName(jsonElement.getString("osName"));

			// Without this key the field stays null instead of failing.
			if (jsonElement.has("bitness")) {
				element.setBitness(Bitness.parseInt(jsonElement.getInt("bitness")));
			}

			result.add(element);
		}

		return result;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getChecksum() {
		return checksum;
	}

	public void setChecksum(String checksum) {
		this.checksum = checksum;
	}

	public String getOsName() {
		return osName;
	}

	public void setOsName(String osName) {
		this.osName = osName;
	}

	public void setBitness(Bitness bitness) {
		this.bitness = bitness;
	}

	public Bitness getBitness() {
		return this.bitness;
	}

	/**
	 * Bitness is not part of this text.
	 */
	@Override
	public String toString() {
		return "VersionCheckOsResult{" +
				"url='" + url + '\'' +
				", checksum='" + checksum + '\'' +
				", osName='" + osName + '\'' +
				'}';
	}
}
