package de.norrivia.authenticator.javafx.controllers.configtabs;

public interface ConfigTabController {

	public void validateInput();

	/**
	 * Commit the configuration fields this tab controller provides.
	 */
	public void saveConfig();

	/**
	 * Both subclasses shown call this from their constructors to load stored values into their
	 * controls.
	 */
	public void init();

}
