package de.norrivia.authenticator.conf;

import de.norrivia.authenticator.crypto.EsiclCrypto;

import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;

/**
 * The default-scope entry point of parsed parameters and config
 */
public class BaseConfiguration {
	/**
	 * Static and observable, so listeners bound through configProperty() see every replacement,
	 * including the null set by tearDown.
	 */
	private static final ReadOnlyObjectWrapper<Config> configProperty = new ReadOnlyObjectWrapper<Config>(BaseConfiguration.class, "config");

	private static EsiclCrypto esiclCrypto;
	
	private static boolean testMode;

	/**
	 * Initialisiert die Config
	 */
	public static void init(final Config config, EsiclCrypto esiclCrypto) {
		// The config is set first, so listeners fired by setConfig run before esiclCrypto is
		// assigned and still see the previous instance.
		setConfig(config);
		BaseConfiguration.esiclCrypto = esiclCrypto;
	}

	/**
	 * Getter
	 * @return Konfiguration, kann im Fehlerfall null sein
	 */
	public static Config getConfig() {
		return configProperty.getValue();
	}

	/**
	 * Observable Config
	 * @return getter
	 * @see #getConfig()
	 */
	public static ReadOnlyObjectProperty<Config> configProperty() {
		return configProperty.getReadOnlyProperty();
	}
	
	public static EsiclCrypto getEsiclCrypto() {
		return esiclCrypto;
	}
	
	@SuppressWarnings("squid:S2696") // static setter
	public static void setConfig(Config config) {
		configProperty.set(config);
	}

	@SuppressWarnings("squid:S2696") // static setter
	public static void setTestMode(boolean testMode) {
		
		
		BaseConfiguration.testMode = testMode;
	}

	public static boolean isTestMode() {
		return testMode;
	}

	@SuppressWarnings("squid:S2696") // static setter
	public static void tearDown() {
		setTestMode(false);
		setConfig(null);
		esiclCrypto = null;
	}
}
