package de.norrivia.authenticator.utils;

import de.norrivia.authenticator.conf.Config;
import de.norrivia.authenticator.token.OS;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Ermittelt die Seriennummern der angeschlossenen Sicherheitstoken für die Anfragen an das Portal.
 */
public final class DetectTokenSerialnumbers {

	private static final Logger LOGGER = LoggerFactory.getLogger(DetectTokenSerialnumbers.class);
	private static Config config;

	private DetectTokenSerialnumbers() {
	}

	public static void setConfig(Config newConfig) {
		config = newConfig;
	}

	/**
	 * @return die Seriennummern, getrennt durch '|'; "" wenn keine ermittelt werden können
	 */
	public static String getTokenSerialnumbers() {
		try {
			// Any failure is logged and turned into "", as is a null list, so callers never see an
			// exception. For example, "A" and "B" give "A|B".
			List<String> serialNumbers = OS.detect().getAllTokenSerialNumbers();
			return serialNumbers == null ? "" : String.join("|", serialNumbers);
		} catch (Exception e) {
			LOGGER.warn("Seriennummern der Token konnten nicht ermittelt werden", e);
			return "";
		}
	}
}
