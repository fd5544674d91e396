/*
 * Binds one checkbox to the debug-logging setting. The constructor loads the stored flag into the
 * box. Toggling the box switches the Log4j root level at once, and saveDebugLogging writes the box
 * state back to Config as a "true" or "false" string. The running log level and the stored value
 * change separately, so a toggle that is never saved does not persist.
 */
package de.norrivia.authenticator.javafx.controllers.configtabs;

import de.norrivia.authenticator.conf.Config;

import javafx.scene.control.CheckBox;
import javafx.scene.control.Tab;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.config.Configurator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoggingTabController extends AbstractConfigTabController {

	private static final Logger log = LoggerFactory.getLogger(LoggingTabController.class);

	private final CheckBox debugLoggingCheckbox;

	public LoggingTabController(Config config, Tab tab, CheckBox debugLoggingCheckbox) {
		super(config, tab);
		if (debugLoggingCheckbox == null) {
			throw new IllegalArgumentException("debugLoggingCheckbox darf nicht null sein.");
		}
		this.debugLoggingCheckbox = debugLoggingCheckbox;
		// init runs from the constructor, so the checkbox shows the stored value as soon as the
		// controller exists.
		init();
	}

	@Override
	public void validateInput() {
		// TODO implementation missing
	}

	@Override
	public void init() {
		log.debug("Initializing Logging settings tab");
		final Boolean debugLogging = getConfig().getBoolean(Config.Property.debug_logging);
		debugLoggingCheckbox.setSelected(debugLogging);
	}

	// events

	public void onActionDebugLogging() {
		final Boolean doDebug = debugLoggingCheckbox.isSelected();
		if (doDebug) {
			activateDebugLogging();
		} else {
			deactivateDebugLogging();
		}
	}

	// save

	public void saveDebugLogging() {
		final Boolean doDebug = debugLoggingCheckbox.isSelected();
		log.info("Logging-Einstellungen werden uebernommen.");
		getConfig().put(Config.Property.debug_logging, doDebug.toString());
	}

	// helpers

	public static void activateDebugLogging() {
		// Sets the root logger level for the whole running process. Because it is public and
		// static, it can also be called without a controller instance.
		Configurator.setRootLevel(Level.DEBUG);
		log.info( "Debug-Logging aktiviert.");
	}

	private static void deactivateDebugLogging() {
		Configurator.setRootLevel(Level.INFO);
		log.info("Debug-Logging deaktiviert.");
	}

}
