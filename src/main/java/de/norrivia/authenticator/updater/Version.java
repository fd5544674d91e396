package de.norrivia.authenticator.updater;

import de.norrivia.authenticator.conf.BaseConfiguration;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Datenobjekt für Version bestehend aus zwei bis vier Zahlen (Versionsnr, Minor Versionsnr, optional Patch-Nr und Build-Nr).
 * Beispiel: 1.2.4
 */
public class Version {

	/**
	 * Version ohne Entwicklungs-Suffix
	 */
	private final String minVersion;

	/**
	 * Allows two to four parts of one to three digits each, with the fourth part after a hyphen,
	 * e.g. "1.2.4-17". Any prefix, suffix or whitespace is rejected.
	 */
	private static final String REGEX = "[0-9]{1,3}\\.[0-9]{1,3}(\\.[0-9]{1,3}(-[0-9]{1,3})?)?";

	private static final String SUFFIX_FOR_DEV = "-SNAPSHOT";

	/**
	 * @param value Version als String
	 */
	public Version(final String value) {
		String version;
		// "1.2.4-SNAPSHOT" becomes "1.2.4". The suffix is not kept; dev status is taken from the
		// configuration in isHigher instead.
		if (value.endsWith(SUFFIX_FOR_DEV)) {

			final int cutSuffixHere = value.indexOf(SUFFIX_FOR_DEV);
			version = value.substring(0, cutSuffixHere);

		} else {
			version = value;
		}

		final Pattern pattern = Pattern.compile(REGEX);
		final Matcher matcher = pattern.matcher(version);

		if (!matcher.matches()) {
			throw new IllegalArgumentException("Ungültige Version: [" + version + "]");
		}

		minVersion = version;
	}

	/**
	 * Prüft die Eignung als Update für diese Referenz-Version.
	 *
	 * @param referenceVersion die zu prüfende Version.
	 * @return true, wenn diese Version größer ist als die Referenz-Version oder (bei Dev-Version) gleich.
	 */
	public boolean isHigher(final Version referenceVersion) {
		// Equal versions count as an update only when the configuration reports a non-final
		// version.
		if(compareParts(referenceVersion.minVersion, this.minVersion) < 0){
			return true;
		}else if (compareParts(referenceVersion.minVersion, this.minVersion) == 0){
			return BaseConfiguration.getConfig().isNotFinalVersion();
		} else {
			return false;
		}

	}

	/**
	 * Compares parts numerically, so "1.10" is higher than "1.9". If all common parts are equal,
	 * more parts wins: "1.2.0" is higher than "1.2". parseInt cannot overflow because the regex
	 * limits each part to three digits.
	 */
	private static int compareParts(final String a, final String b) {
		final String[] pa = a.split("[.-]");
		final String[] pb = b.split("[.-]");
		for (int i = 0; i < Math.min(pa.length, pb.length); i++) {
			final int diff = Integer.compare(Integer.parseInt(pa[i]), Integer.parseInt(pb[i]));
			if (diff != 0) {
				return diff;
			}
		}
		return Integer.compare(pa.length, pb.length);
	}

	@Override
	public String toString() {
		return minVersion;
	}
}
