package de.norrivia.authenticator.utils;

import de.norrivia.authenticator.conf.BaseConfiguration;
import de.norrivia.authenticator.conf.ExperimentalFeature;

import java.awt.Desktop;
import java.awt.SystemTray;

/**
 * Liest die über ExperimentalFeature überschreibbaren Eigenschaften der Anwendung.
 */
public final class EaFeatures {

	public enum MinimizeMode {
		TRAY, DOCK, TASKBAR
	}

	private EaFeatures() {
	}

	/**
	 * @return eine für Tests konfigurierte Exception, die beim Start geworfen wird, sonst null
	 */
	public static Exception getInitialException() {
		return value(ExperimentalFeature.initialException);
	}

	public static int getTokenErrorCounter() {
		Integer counter = value(ExperimentalFeature.tokenErrorCounter);
		// An unset counter counts as 0.
		return counter == null ? 0 : counter;
	}

	/**
	 * @return der konfigurierte Modus, sonst TRAY wo der System-Tray unterstützt wird, DOCK wo der Desktop das
	 *         Wieder-Öffnen meldet, sonst TASKBAR
	 */
	public static MinimizeMode getMinimizeMode() {
		MinimizeMode configured = value(ExperimentalFeature.minimizeMode);
		if (configured != null) {
			return configured;
		}
		// The order decides the result: where both the tray and reopen events are available, TRAY
		// wins over DOCK.
		if (SystemTray.isSupported()) {
			return MinimizeMode.TRAY;
		}
		if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.APP_EVENT_REOPENED)) {
			return MinimizeMode.DOCK;
		}
		return MinimizeMode.TASKBAR;
	}

	private static <E> E value(ExperimentalFeature<E> feature) {
		// While no configuration is loaded this returns null, so every caller falls back to its
		// own default.
		return BaseConfiguration.getConfig() == null ? null : BaseConfiguration.getConfig().getExperimentalFeatureValue(feature);
	}
}
