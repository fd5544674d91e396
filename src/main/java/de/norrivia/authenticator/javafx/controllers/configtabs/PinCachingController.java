/*
 * Handles the PIN-caching switch without owning a control, so callers pass the checkbox state in.
 * Turning it off logs and clears the cached PIN on the current token. savePinCaching stores the
 * flag in Config as "true" or "false".
 */
package de.norrivia.authenticator.javafx.controllers.configtabs;

import de.norrivia.authenticator.conf.Config;
import de.norrivia.authenticator.domain.configuration.AuthenticatorConfiguration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PinCachingController {

	private final static Logger LOGGER = LoggerFactory.getLogger(PinCachingController.class);

	public void onActionPinCaching(final Logger log, boolean doPinCaching) {
		if (doPinCaching) {
			log.info("Passwort-Caching: aktiviert");
		} else {
			log.info("Passwort-Caching: deaktiviert");
			clearPinCache();
		}
	}

	public void savePinCaching(Config config, boolean doPinCaching) {
		if (doPinCaching) {
			config.put(Config.Property.pin_caching, "true");
		} else {
			config.put(Config.Property.pin_caching, "false");
		}
	}

	/**
	 * Behaves like onActionPinCaching, but logs to this class's own logger instead of one passed
	 * in.
	 */
	public void setPINChachingStatus(boolean doPinCaching) {
		if (doPinCaching) {
			LOGGER.info("Passwort-Caching: aktiviert");
		} else {
			LOGGER.info("Passwort-Caching: deaktiviert");
			this.clearPinCache();
		}
	}

	public void clearPinCache() {
		AuthenticatorConfiguration.getConfig().getCurrentToken().clearPinCache();
	}

}
