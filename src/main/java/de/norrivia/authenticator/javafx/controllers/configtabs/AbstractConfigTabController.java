/*
 * Base for settings-tab controllers. It keeps the Config and JavaFX Tab given at construction and
 * hands them to subclasses through protected getters. saveConfig logs and then runs the subclass's
 * validateInput.
 */
package de.norrivia.authenticator.javafx.controllers.configtabs;

import de.norrivia.authenticator.conf.Config;

import javafx.scene.control.Tab;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractConfigTabController implements ConfigTabController {

	private static final Logger log = LoggerFactory.getLogger(AbstractConfigTabController.class);

	private final Config config;
	private final Tab tab;

	public AbstractConfigTabController(Config config, Tab tab) {
		this.config = config;
		this.tab = tab;
	}

	/**
	 * Commit the configuration changes this tab provides.
	 */
	@Override
	public void saveConfig() {
		log.info("Konfigurationsaenderungen werden validiert und gespeichert.");
		validateInput();
	}

	protected Config getConfig() {
		return config;
	}

	protected Tab getTab() {
		return tab;
	}

}
