package de.norrivia.authenticator.util;

import de.norrivia.authenticator.conf.BaseConfiguration;

import java.time.Duration;

/**
 * Zeitlimit eines Systemprozesses; die Konfiguration (Config.getSystemProcessTimeout) kann es überschreiben.
 */
public final class Timeout {

	private final Duration defaultDuration;

	private Timeout(Duration defaultDuration) {
		this.defaultDuration = defaultDuration;
	}

	public static Timeout ofSeconds(long seconds) {
		return new Timeout(Duration.ofSeconds(seconds));
	}

	/**
	 * @return die konfigurierte Dauer, sonst die Vorgabe; null bedeutet: kein Zeitlimit
	 */
	public Duration getDuration() {
		// Configuration is read on each call, not at construction. Without a configuration the
		// default applies.
		return BaseConfiguration.getConfig() != null ? BaseConfiguration.getConfig().getSystemProcessTimeout(defaultDuration) : defaultDuration;
	}
}
