/*
 * Parses the minimum version demanded by the portal and compares it with the running application's
 * version, throwing when the running version is older.
 */
package de.norrivia.authenticator.domain.valueobjects;

import de.norrivia.authenticator.conf.BaseConfiguration;
import de.norrivia.authenticator.updater.Version;
import de.norrivia.authenticator.util.SimpleVersion;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mindestversion des Authenticators, die das Portal mit dem Parameter minVersion verlangt.
 */
public final class MinimalVersion extends SimpleVersion {
    private static final Logger LOGGER = LoggerFactory.getLogger(MinimalVersion.class);

    private MinimalVersion(String value) {
        // The pattern accepts dot-separated digit groups such as 3.1.0; the error handler turns a
        // parse failure into IllegalArgumentException carrying the raw value.
        super(parseGroups(value, "\\d+(\\.\\d+)*", e -> {
            throw new IllegalArgumentException("Ungültige Mindestversion: " + value, e);
        }));
    }

    public static MinimalVersion parse(String value) {
        try {
            return new MinimalVersion(value);
        } catch (IllegalArgumentException e) {
            // Callers learn only which parameter was bad; the raw value and the cause are dropped
            // here.
            throw new InvalidParameterException("minVersion");
        }
    }

    /**
     * @throws MinimalVersionIncompatibleToCurrentVersionException wenn die laufende Version kleiner als die Mindestversion ist
     */
    public void ensureCompatibleWithCurrentVersion() {
        // Needs BaseConfiguration to hold a configuration; the app version is passed through
        // Version and reparsed so both sides compare as SimpleVersion.
        SimpleVersion currentVersion = SimpleVersion.parse(new Version(BaseConfiguration.getConfig().getAppVersion()).toString());
        // Only when this minimum ranks above the running version is the action stopped.
        if (isHigherThan(currentVersion)) {
            LOGGER.warn("Version {} ist kleiner als die Mindestversion {}. Aktion wird abgebrochen!", currentVersion, this);
            throw new MinimalVersionIncompatibleToCurrentVersionException();
        }
    }
}
