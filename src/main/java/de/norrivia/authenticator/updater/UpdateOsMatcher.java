/*
 * Picks, from a parsed version-check response, the download entry that fits the running operating
 * system. It detects the OS and builds two candidate names, the OS version key and a legacy name.
 * It then returns the first entry, in list order, whose name matches either candidate ignoring
 * case and whose bitness is unset or equal to the detected one. Otherwise it returns null, logging
 * a warning when no OS is detected or the OS has no version key.
 */
package de.norrivia.authenticator.updater;

import de.norrivia.authenticator.token.OS;
import de.norrivia.authenticator.utils.Bitness;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Diese Klasse ermittelt aus dem Ergebnis der Versionsprüfung das passende Update anhand des Betriebssystem-Namens.
 */
public class UpdateOsMatcher {

	private static final Logger logger = LoggerFactory.getLogger(UpdateOsMatcher.class);

	/**
	 * Liest den passenden, hinterlegten Eintrag aus der Versionsprüfungs-Antwort aus.
	 *
	 * @param versionCheckResult das aus JSON gelesene Versionsobjekt.
	 * @return das passende Objekt.
	 */
	public static VersionCheckOsResult getVersionCheckOsResult(final VersionCheckResult versionCheckResult) {
		final OS operatingSystem = OS.detect();

		if (operatingSystem != null) {
			if (StringUtils.isNotBlank(operatingSystem.getVersionTxtKey())) {

				final String OS_MATCH_STRING = operatingSystem.getVersionTxtKey();
				String legacyString;

				// Legacy name on Linux is the driver prefix plus "32" or "64" by bitness, with no
				// suffix for any other bitness value; on macOS it is the fixed "MacOS"; otherwise
				// it is the version key with every Bitness architecture string removed.
				if (operatingSystem.isLinux()) {
					legacyString = operatingSystem.getOsType().getDriverPrefix();
					if (operatingSystem.getBitness() == Bitness.Bitness32) {
						legacyString += "32";
					} else if (operatingSystem.getBitness() == Bitness.Bitness64) {
						legacyString += "64";
					}
				} else if (operatingSystem.isMacOS()) {
					legacyString = "MacOS";
				} else {
					legacyString = operatingSystem.getVersionTxtKey();
					for (Bitness bitness : Bitness.values()) {
						legacyString = legacyString.replace(bitness.getArchitecture(), "");
					}
				}

				for (VersionCheckOsResult versionCheckOsResult : versionCheckResult.getOs()) {
					// Legacy OS Name einbeziehen
					final String osName = versionCheckOsResult.getOsName();
					// Either candidate name may match, and case is ignored on both.
					if (osName.equalsIgnoreCase(OS_MATCH_STRING) || osName.equalsIgnoreCase(legacyString)) {
						// An entry without bitness fits any bitness; one with bitness fits only
						// the detected one, otherwise the loop moves on to the next entry.
						if (versionCheckOsResult.getBitness() != null) {
							if (versionCheckOsResult.getBitness() == operatingSystem.getBitness()) {
								return versionCheckOsResult;
							}
						} else {
							return versionCheckOsResult;
						}
					}
				}
			} else {
				logger.warn("Das Bestriebssystem '{}' kann nicht aktualisiert werden", operatingSystem.getDisplayName());
			}
		} else {
			logger.warn("Kein zu `{}` passendes Bestriebssystem gefunden!", System.getProperty("os.name"));
		}

		// Also reached when no entry matches, so callers must handle null.
		return null;
	}

}
