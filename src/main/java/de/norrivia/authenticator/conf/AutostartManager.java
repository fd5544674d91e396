package de.norrivia.authenticator.conf;

/**
 * Platform abstraction for autostart. Support, the current state and whether the user may change
 * it are queried separately.
 */
public interface AutostartManager {
	/**
	 * Gibt an, ob diese Plattform Auto-Start des Authenticators unterstützt
	 * @return true, wenn unterstützt, sonst false
	 */
	boolean isAutostartSupported();

	/**
	 * Gibt an, ob der Autostart aktiv ist
	 * @return true, wenn ja, sonst false
	 */
	boolean isAutostart();

	/**
	 * Gibt an, ob der User autostart manipulieren kann.
	 * @return true, falls der User den Autostart einstellen darf
	 */
	boolean userCanSetAutostart();

	/**
	 * Konfiguriert Autostart ein oder aus.
	 * @param autostart on / off
	 */
	void setAutostart(boolean autostart);
}
